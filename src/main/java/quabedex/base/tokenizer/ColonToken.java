package quabedex.base.tokenizer;

/**
 * Doppelpunkt, z.B. in Bereichen a:b (Art 14).
 */
public class ColonToken extends Token
{

	public ColonToken() {
		super(":");
	}

	@Override
	public int getKind() {
		return 14;
	}
}
