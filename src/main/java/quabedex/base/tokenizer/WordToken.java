package quabedex.base.tokenizer;

import java.io.IOException;

/**
 * Ein Wort: Bezeichner, Schluesselwort oder Zahl (Art 2).
 */
public class WordToken extends Token
{

	/** Zeichen, die ein Wort beenden (ausser Leerraum) */
	private static final String DELIMITERS = "()[]{}\",:=+-*/%;";

	/**
	 * Liest ein Wort ab dem naechsten Zeichen des Scanners. Das beendende Zeichen
	 * wird zurueckgegeben. Ist schon das erste Zeichen ein Trenner, den die Liste
	 * nicht selbst behandelt, bildet es ein Wort aus einem Zeichen.
	 */
	public WordToken(CharScanner scanner, TokenList parent) throws IOException, TokenizerException {
		StringBuilder builder = new StringBuilder();
		int c;
		while ((c = scanner.read()) != '\uffff') {
			char ch = (char) c;
			if (isOperatorChar(ch) || DELIMITERS.indexOf(ch) >= 0) {
				if (builder.length() == 0 && !isOperatorChar(ch)) {
					builder.append(ch);
					if (parent != null)
						parent.appendChar(ch);
				} else {
					scanner.unread();
				}
				break;
			}
			builder.append(ch);
			if (parent != null)
				parent.appendChar(ch);
		}
		this.text = builder.toString();
	}

	WordToken(String text) {
		super(text);
	}

	@Override
	public int getKind() {
		return 2;
	}
}
