package quabedex.base;

import java.util.List;

import quabedex.base.tokenizer.Token;

/**
 * Compares the string representations of two variable values.
 * 
 * <pre>
 *   {@code strcmp(Expr 1st Argument, Expr 2nd Argument)}
 * </pre>
 * 
 * Result is the result of String.compareTo, or -1 if an argument is missing.
 * 
 */
final class StringCompareVariable extends Variable {
	private Placeholder leftValue;
	private Placeholder rightValue;
	private Token[] leftArgs;
	private Token[] rightArgs;
	private Token[] args;

	StringCompareVariable(final Token[] args, final SurveyScriptCompiler compiler) {
		super(compiler);
		this.args = args;
	}

	/**
	 * Splits the arguments at kind 7 tokens and requires exactly two parts; any other count is
	 * logged with the joined tokens.
	 */
	@Override
	public final void loadChildren() {
		List<Token[]> argList;
		argList = Token.split(args, 7);
		if (argList.size() == 2) {
			leftArgs = argList.get(0);
			rightArgs = argList.get(1);
			// A part made of one token is resolved to a Placeholder once, here at load time.
			if (leftArgs != null && leftArgs.length == 1) {
				leftValue = AesDecryptAction.makeEvaluable(context, leftArgs);
			}
			if (rightArgs != null && rightArgs.length == 1) {
				rightValue = AesDecryptAction.makeEvaluable(context, rightArgs);
			}
		} else {
			context.getLogger().reportDebugError(Token.join(args));
		}
	}

	@Override
	public final NumericValue getValue() {
		if (leftArgs != null) {
			// A part with several tokens is resolved again on every getValue call, so it reflects
			// current values.
			if (leftArgs.length > 1)
				leftValue = AesDecryptAction.makeEvaluable(context, leftArgs);
		}
		if (rightArgs != null) {
			if (rightArgs.length > 1)
				rightValue = AesDecryptAction.makeEvaluable(context, rightArgs);
		}
		if (leftValue != null && rightValue != null) {
			// Both sides are compared as strings with compareTo, so the result can be any integer,
			// not just -1, 0 or 1; for example, "ab" against "abcd" gives -2.
			return new NumericValue(leftValue.toString().compareTo(rightValue.toString()));
		} else {
			// A missing side is written to standard output together with the joined tokens.
			System.out.println("ERR StrCmp: " + Token.join(args));
			return new NumericValue(-1.0);
		}
	}

}
