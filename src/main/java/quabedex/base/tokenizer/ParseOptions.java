package quabedex.base.tokenizer;

/**
 * Optionen fuer den Parser: der Zeilenzaehler, den der {@link CharScanner}
 * bei jedem Zeilenumbruch weiterschaltet.
 */
public class ParseOptions
{

	private final LexerState state;

	public ParseOptions(LexerState state) {
		this.state = state;
	}

	public final LexerState getState() {
		return state;
	}
}
