/*
 * Fixed '/' token of kind 12; filterTokens drops it, keeping words and strings.
 */
package quabedex.base.tokenizer;

/**
 * Operator Geteilt (Art 12).
 */
public class SlashToken extends Token
{

	public SlashToken() {
		super("/");
	}

	@Override
	public int getKind() {
		return 12;
	}
}
