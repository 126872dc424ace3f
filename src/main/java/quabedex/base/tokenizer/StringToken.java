package quabedex.base.tokenizer;

import java.io.IOException;

/**
 * Zeichenkette in Anfuehrungszeichen (Art 3). Im Skript werden <code>\"</code>
 * und <code>\\</code> als Anfuehrungszeichen bzw. Backslash gelesen.
 */
public class StringToken extends Token
{

	/**
	 * Liest die Zeichenkette nach dem oeffnenden Anfuehrungszeichen bis zum schliessenden.
	 */
	public StringToken(CharScanner scanner, TokenList parent) throws IOException, TokenizerException {
		StringBuilder builder = new StringBuilder();
		int c;
		while ((c = scanner.read()) != '\uffff') {
			char ch = (char) c;
			if (parent != null)
				parent.appendChar(ch);
			if (ch == '"')
				break;
			if (ch == '\\') {
				int n = scanner.read();
				if (n == '"' || n == '\\') {
					if (parent != null)
						parent.appendChar((char) n);
					builder.append((char) n);
					continue;
				}
				if (n != '\uffff')
					scanner.unread();
			}
			builder.append(ch);
		}
		this.text = builder.toString();
	}

	public StringToken(String text) {
		super(text);
	}

	@Override
	public int getKind() {
		return 3;
	}

	/**
	 * @return der Text mit maskierten Anfuehrungszeichen, ohne die umgebenden.
	 */
	@Override
	public String toSourceText() {
		if (text == null)
			return "";
		return text.replace("\\", "\\\\").replace("\"", "\\\"");
	}
}
