/*
 * Fixed '+' token; unwrapSingle drops it before a number, leaving that unsigned.
 */
package quabedex.base.tokenizer;

/**
 * Operator Plus (Art 9).
 */
public class PlusToken extends Token
{

	public PlusToken() {
		super("+");
	}

	@Override
	public int getKind() {
		return 9;
	}
}
