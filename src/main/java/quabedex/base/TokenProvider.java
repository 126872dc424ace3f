package quabedex.base;

import java.io.IOException;

import quabedex.base.tokenizer.TokenList;
import quabedex.base.tokenizer.TokenizerException;

/**
 * Delivers token lists one at a time. Check hasNext before nextToken, and call reset to start
 * over.
 */
public interface TokenProvider
{

     /**
     * Clear possible state
     */
    public abstract void reset();

    /**
     * Naechste Tokenliste zurueckgeben
     */
    public abstract TokenList nextToken() throws IOException, TokenizerException;

    /**
     * Check if TokenProvider has data left
     */
    public abstract boolean hasNext();

}
