package quabedex.base.tokenizer;

/**
 * Komma als Trenner von Parametern (Art 7).
 */
public class CommaToken extends Token
{

	public CommaToken() {
		super(",");
	}

	@Override
	public int getKind() {
		return 7;
	}
}
