/*
 * Logical AND of two sub-expressions in all three condition modes: plain evaluation, matching one
 * value, and testing a low/high range.
 */
package quabedex.base;

import quabedex.base.tokenizer.Token;

final class AndCondition extends BinaryCondition
{
	//------------------------------------------------------------------------------------
	// Construction
	//------------------------------------------------------------------------------------

	AndCondition(Expression parent, Token[] left, Token[] right, final SurveyScriptCompiler context)
	{
		super(parent, left, right, context);
	}

	@Override
	public final boolean evaluate()
	{
		// Java's && short-circuits, so the right expression is not evaluated when the left one is
		// false.
		return left.evaluate() && right.evaluate();
	}

	@Override
	public final boolean matches(NumericValue value)
	{
		return left.evaluateWith(value) && right.evaluateWith(value);
	}

	@Override
	public final boolean isWithin(NumericValue low, NumericValue high)
	{
		return left.evaluateWithPair(low, high) && right.evaluateWithPair(low, high);
	}
}
