package quabedex.base;

import quabedex.base.tokenizer.Token;

final class OrCondition extends BinaryCondition
{
	//------------------------------------------------------------------------------------
	// Construction
	//------------------------------------------------------------------------------------

	OrCondition(Expression parent, Token[] left, Token[] right, final SurveyScriptCompiler context)
	{
		super(parent, left, right, context);
	}

	@Override
	public final boolean evaluate()
	{
		return (this.left.evaluate() || this.right.evaluate());
	}

	@Override
	public final boolean matches(NumericValue expected)
	{
		return (this.left.evaluateWith(expected) || this.right.evaluateWith(expected));
	}

	@Override
	public final boolean isWithin(NumericValue parameter1, NumericValue parameter2)
	{
		return (this.left.evaluateWithPair(parameter1, parameter2) || this.right.evaluateWithPair(parameter1, parameter2));
	}
}
