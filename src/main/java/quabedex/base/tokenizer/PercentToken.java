/*
 * Fixed '%' token; Token.join writes its text back unquoted, unlike strings.
 */
package quabedex.base.tokenizer;

/**
 * Operator Modulo (Art 13).
 */
public class PercentToken extends Token
{

	public PercentToken() {
		super("%");
	}

	@Override
	public int getKind() {
		return 13;
	}
}
