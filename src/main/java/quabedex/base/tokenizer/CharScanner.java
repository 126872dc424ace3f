package quabedex.base.tokenizer;

import java.io.IOException;

/**
 * Liest Zeichen aus einer {@link CharSource}; am Ende der Eingabe liefert
 * {@link #read()} <code>'\uffff'</code>. Ein gelesenes Zeichen kann mit
 * {@link #unread()} zurueckgegeben werden.
 */
public class CharScanner
{

	public static final char EOF = '\uffff';

	private final CharSource source;
	private final ParseOptions options;

	/** zuletzt gelesenes Zeichen */
	private int last = -1;
	/** true, wenn das letzte Zeichen zurueckgegeben wurde */
	private boolean pushedBack = false;

	public CharScanner(CharSource source, ParseOptions options) {
		this.source = source;
		this.options = options;
	}

	/**
	 * @return das naechste Zeichen oder <code>'\uffff'</code> am Ende.
	 */
	public int read() throws IOException, TokenizerException {
		if (pushedBack) {
			pushedBack = false;
			return last;
		}
		int c = source.nextChar();
		if (c < 0)
			c = EOF;
		else if (c == '\n' && options != null && options.getState() != null)
			options.getState().nextLine();
		last = c;
		return c;
	}

	/**
	 * Gibt das zuletzt gelesene Zeichen zurueck; der naechste {@link #read()} liefert es erneut.
	 */
	public void unread() {
		if (last != -1)
			pushedBack = true;
	}
}
