/*
 * Exclusive OR of two sub-expressions in the three condition modes.
 */
package quabedex.base;

import quabedex.base.tokenizer.Token;

final class XorCondition extends BinaryCondition
{
	//------------------------------------------------------------------------------------
	// Construction
	//------------------------------------------------------------------------------------

	XorCondition(Expression parent, Token[] left, Token[] right, final SurveyScriptCompiler context)
	{
		super(parent, left, right, context);
	}

	@Override
	public final boolean evaluate()
	{
		// ^ on booleans does not short-circuit, so both sides are always evaluated; true ^ true is
		// false, while true ^ false is true.
		return (this.left.evaluate() ^ this.right.evaluate());
	}

	@Override
	public final boolean matches(NumericValue value)
	{
		return (this.left.evaluateWith(value) ^ this.right.evaluateWith(value));
	}

	@Override
	public final boolean isWithin(NumericValue low, NumericValue high)
	{
		return (this.left.evaluateWithPair(low, high) ^ this.right.evaluateWithPair(low, high));
	}
}
