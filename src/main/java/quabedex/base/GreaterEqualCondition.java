/*
 * Greater-or-equal comparison that also passes when both sides share a state but lack a number.
 */
package quabedex.base;

import quabedex.base.tokenizer.Token;

final class GreaterEqualCondition extends ComparisonCondition
{
	//------------------------------------------------------------------------------------
	// Construction
	//------------------------------------------------------------------------------------

	GreaterEqualCondition(Expression parent, Token[] left, Token[] right, final SurveyScriptCompiler context)
	{
		super(parent, left, right, context);
	}

	@Override
	public final boolean evaluate()
	{
		NumericValue leftValue = this.left.getValue();
		NumericValue rightValue = this.right.getValue();

		// Sides in different states never pass. When the states match but the values are not both
		// set, the result is true.
		if (leftValue.state == rightValue.state)
		{
			if (leftValue.isSet() && rightValue.isSet())
			{
				return (leftValue.value >= rightValue.value);
			}

			return true;
		}

		return false;
	}
}
