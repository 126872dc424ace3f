/*
 * Keeps a token array and, on each execute call, parses every list token into a new ActionList,
 * then runs that list.
 */
package quabedex.base;

import quabedex.base.tokenizer.Token;
import quabedex.base.tokenizer.TokenList;

abstract class ActionSequence implements Action {
	private Token[] tokens;
	protected ActionList actions;

	ActionSequence(Token[] ar) {
		tokens = ar;
	}

	@Override
	public void execute(SurveyScriptCompiler compiler) {
		actions = new ActionList();
		MessageReporter logger = compiler.getLogger();

		for (int i = 0; i < tokens.length; i++) {
			// Only kind 1 tokens are cast to TokenList and parsed; others are reported and
			// skipped.
			if (tokens[i].getKind() == 1) {
				Token ar[] = ((TokenList) tokens[i]).getTokenArray();
				actions.parse(ar, compiler);
			} else {
				logger.reportDebugError("invalid action command");
			}
		}

		actions.execute(compiler);

	}
}
