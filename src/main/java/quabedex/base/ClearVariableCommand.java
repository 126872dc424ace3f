/*
 * Statement that resets its target variable to its default value.
 */
package quabedex.base;

import quabedex.base.tokenizer.Token;

final class ClearVariableCommand extends BaseStatement {

	ClearVariableCommand(final String cmdName, final Token[] args, final SurveyScriptCompiler context) {
		super(cmdName, args, context);
	}

	@Override
	public final void checkAssignable() {
		// intentionally empty: clearing needs no assignability check
	}

	@Override
	public final void run() {
		if (target == null) {
			return;
		}
		// For a required indexed variable, the array member chosen by the current index is reset
		// directly.
		if (target.isRequired() && target instanceof IndexedVariable) {
			final IndexedVariable iv = (IndexedVariable) target;
			iv.selectCurrent().resetToDefault();
		} else {
			target.resetToDefault();
		}
	}

}
