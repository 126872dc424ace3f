package quabedex.base.tokenizer;

/**
 * Operator Minus oder Vorzeichen (Art 10).
 */
public class MinusToken extends Token
{

	public MinusToken() {
		super("-");
	}

	@Override
	public int getKind() {
		return 10;
	}
}
