package quabedex.base.tokenizer;

/**
 * Syntaxfehler beim Zerlegen eines Skripttextes in Token.
 */
public class TokenizerException extends Exception
{

	private static final long serialVersionUID = 1L;

	public TokenizerException(String message) {
		super(message);
	}
}
