package quabedex.base.tokenizer;

import java.io.IOException;

/**
 * Zeichenquelle fuer den {@link CharScanner}.
 */
public interface CharSource
{

	/**
	 * @return das naechste Zeichen oder -1 am Ende der Eingabe.
	 */
	int nextChar() throws IOException, TokenizerException;
}
