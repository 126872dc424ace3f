/*
 * Fixed '=' token whose kind code 8 lets split and matchesTypes find it.
 */
package quabedex.base.tokenizer;

/**
 * Gleichheitszeichen einer Zuweisung (Art 8).
 */
public class EqualsToken extends Token
{

	public EqualsToken() {
		super("=");
	}

	@Override
	public int getKind() {
		return 8;
	}
}
