package quabedex.base.tokenizer;

import java.io.IOException;
import java.util.LinkedList;

import quabedex.base.Ressources;

/**
 * Block in geschweiften Klammern (Art 6): eine Folge von Anweisungslisten (Art 1),
 * jede mit <code>;</code> abgeschlossen, bis zur schliessenden Klammer.
 */
public class BraceBlockToken extends TokenList
{

	public BraceBlockToken(CharScanner scanner, TokenList parent) throws IOException, TokenizerException {
		super(scanner, 6, parent);
	}

	@Override
	protected void parse(CharScanner scanner) throws IOException, TokenizerException {
		this.tokens = new LinkedList<Token>();
		int c;
		while ((c = scanner.read()) != '\uffff') {
			char ch = (char) c;
			if (ch == '}') {
				appendChar(ch);
				return;
			}
			if (isOperatorChar(ch) || ch == ';') {
				appendChar(ch);
				continue;
			}
			// Pushes the character back so the nested list begins with it.
			scanner.unread();
			TokenList statement = new TokenList(scanner, 1, this);
			// Statement lists with no tokens are not kept.
			if (statement.getTokenCount() > 0)
				tokens.add(statement);
		}
		throw new TokenizerException(Ressources.resourceMap.getText("ERR_NOT_ALLOWED_BR_BRACKET_C"));
	}
}
