package quabedex.base.tokenizer;

/**
 * Zustand des Lexers: die aktuelle Zeilennummer (fuer Meldungen).
 */
public class LexerState
{

	public int lineNumber;

	public LexerState() {
		lineNumber = 0;
	}

	/**
	 * Zur naechsten Zeile weiterschalten.
	 */
	public void nextLine() {
		lineNumber++;
	}
}
