package quabedex.base;

import quabedex.base.tokenizer.Token;

/**
 * exit(code): ends the interview with the given exit code; the current block then continues with
 * the follow-up block or renders the exit page
 */
final class ExitAction implements Action {

	private Token[] tokens;
	private SurveyScriptCompiler context;
	private Variable code;

	ExitAction(Token[] tokens, SurveyScriptCompiler context) {
		this.tokens = tokens;
		this.context = context;
	}

	@Override
	public final void execute(SurveyScriptCompiler compiler) {
		code = AesDecryptAction.compileTokens(tokens, compiler);
		if (code == null) {
			compiler.getLogger().reportDebugError("exit: invalid exit code (" + Token.join(tokens) + ")");
		}
	}

	@Override
	public final void run() {
		if (code == null) {
			return;
		}
		NumericValue v = code.getValue();
		if (v.isSet()) {
			context.setFinishedValue(Math.round(v.value));
		}
	}
}
