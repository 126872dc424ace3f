/*
 * Equality comparison: evaluate is true when the two sides' NumericValues are equal by
 * NumericValue.equals, with the right value as the receiver.
 */
package quabedex.base;

import quabedex.base.tokenizer.Token;

final class EqualCondition extends ComparisonCondition
{
	//------------------------------------------------------------------------------------
	// Construction
	//------------------------------------------------------------------------------------

	EqualCondition(Expression parent, Token[] left, Token[] right, final SurveyScriptCompiler context)
	{
		super(parent, left, right, context);
	}

	@Override
	public final boolean evaluate()
	{
		return (this.right.getValue().equals(this.left.getValue()));
	}
}
