/*
 * Condition that is true while a variable with the given name exists. The constructor accepts one
 * token of kind 2 or 3 and wraps it in a TextExpression. If the arguments are invalid, target
 * stays null and evaluate returns false.
 */
package quabedex.base;

import quabedex.base.tokenizer.Token;

/**
 * Implements the exists() predicate: true if a variable with the given name
 * can be found.
 */
public final class ExistsStatement extends Condition {
	private SurveyScriptCompiler context;
	private BaseText target;

	public ExistsStatement(final Expression originExpr, final Token[] args, final SurveyScriptCompiler compiler) {
		super(originExpr);
		context = compiler;
		if (args.length == 1 && (args[0].getKind() == 2 || args[0].getKind() == 3)) {
			target = new TextExpression("", args[0].getText(), compiler);
			target.onLoad(compiler);
		} else {
			context.getLogger().reportDebugError("invalid exists() statement");
		}
	}

	@Override
	public final boolean evaluate() {
		// The name is taken from target.toString() on each call, so the lookup follows the current
		// text of the expression.
		if (target != null && context.getVariable(target.toString()) != null) {
			return true;
		} else {
			return false;
		}
	}
}
