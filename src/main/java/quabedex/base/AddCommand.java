/*
 * Compiles and runs an add statement of the form target, value. execute splits the tokens at the
 * first comma, compiles both sides and keeps them in fields; run later writes the value's current
 * value into the first empty slot of the target array. The target is either an array itself or an
 * indexed variable whose currently selected element must be an array. If execute did not run or
 * left value unset, run does nothing.
 */
package quabedex.base;

/**
 * run an add- use modelquestion as target and add at the first free element
 */
final class AddCommand implements Action {

	private Variable target;

	private Variable value;

	private quabedex.base.tokenizer.Token[] tokens;
	private SurveyScriptCompiler compiler;

	AddCommand(quabedex.base.tokenizer.Token[] tokens, SurveyScriptCompiler compiler) {
		this.tokens = tokens;
		this.compiler = compiler;
	}

	@Override
	public final void run() {
		// no sensible value
		if (value == null) {
			// Guards against run being called before execute has compiled a value.
			return;
		}
		if (target instanceof QArray) {
			((QArray) target).setFirstEmpty(value.getValue());
		}
		if (target instanceof IndexedVariable) {
			IndexedVariable baseTarget = (IndexedVariable) target;
			// The array is resolved anew on each run, so the selection current at that moment
			// decides which array receives the value.
			Question q = ((IndexedVariable) target).selectCurrent();
			if (q instanceof QArray) {
				((QArray) q).setFirstEmpty(value.getValue());
			} else {
				compiler.logError(String.format("RuntimeError: add()-target %s isn't an array after accessing VarArray %s", q.getName(), baseTarget.getList().getName()));
			}
		}
	}

	@Override
	public final void execute(SurveyScriptCompiler compiler) {
		MessageReporter messages = compiler.getLogger();
		int commaIndex = -1;
		for (int i = 0; i < tokens.length; i++) {
			if (tokens[i].getKind() == 7) {
				commaIndex = i;
				break;
			}
		}
		// Rejects a missing comma (-1), a comma with nothing before it (0), and a comma with
		// nothing after it; for example, a, 5 has the comma at 1 of 3 tokens and passes.
		if (commaIndex <= 0 || commaIndex >= tokens.length - 1) {
			// no comma or no target or no value
			messages.reportDebugError(String.format("invalid add command (%s)", quabedex.base.tokenizer.Token.join(tokens)));
			return;
		}
		// A target is compiled only when one or two tokens precede the comma; otherwise target
		// stays unset.
		if (commaIndex == 1 || commaIndex == 2) {
			// target tokens before the comma
			quabedex.base.tokenizer.Token[] targetTokens = quabedex.base.tokenizer.Token.tokensBefore(this.tokens, commaIndex);
			target = AesDecryptAction.compileTokens(targetTokens, compiler);
			// syntax check
			if (!(target instanceof QArray) && !(target instanceof IndexedVariable)) {
				messages.reportDebugError(String.format("AddAction: %s is not an array (%s)", quabedex.base.tokenizer.Token.join(targetTokens), quabedex.base.tokenizer.Token.join(tokens)));
				// A cleared target makes run skip both array branches.
				target = null;
			}
		}
		quabedex.base.tokenizer.Token[] valueTokens = quabedex.base.tokenizer.Token.tokensAfter(this.tokens, commaIndex);
		value = AesDecryptAction.compileTokens(valueTokens, compiler);
		value.loadChildren();
	}
}
