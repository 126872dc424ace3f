/*
 * Fixed '*' token whose text is set here, so equalsText("*") matches it.
 */
package quabedex.base.tokenizer;

/**
 * Operator Mal (Art 11).
 */
public class StarToken extends Token
{

	public StarToken() {
		super("*");
	}

	@Override
	public int getKind() {
		return 11;
	}
}
