/*
 * Declares the single operation that supplies the next block of source text, which may fail with
 * I/O or tokenizer errors.
 */
package quabedex.base;

import java.io.IOException;

import quabedex.base.tokenizer.TokenizerException;

public abstract class TextSource2 {

    /**
     * Naechsten Block einlesen
     */
    public abstract String read() throws IOException, TokenizerException;
}
