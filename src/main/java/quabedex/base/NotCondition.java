/*
 * Negates a wrapped sub-expression in all three condition modes.
 */
package quabedex.base;

import quabedex.base.tokenizer.Token;

final class NotCondition extends Condition
{
	//------------------------------------------------------------------------------------
	// Attributes
	//------------------------------------------------------------------------------------

	private Expression expression;


	//------------------------------------------------------------------------------------
	// Construction
	//------------------------------------------------------------------------------------

	NotCondition(Expression parent, Token[] expression, final SurveyScriptCompiler context)
	{
		super(parent);
		// The tokens become a new Expression that copies the parent's invalid-logging flag before
		// initialize, the same setup BinaryCondition gives each of its sides.
		this.expression = new Expression(expression);
		this.expression.setLogInvalid(parent.isLogInvalid());
		this.expression.initialize(context);
	}

	@Override
	public final boolean evaluate()
	{
		return !(this.expression.evaluate());
	}

	@Override
	public final boolean matches(NumericValue expected)
	{
		// Negation applies per mode: if the inner expression matches 5, this condition does not,
		// and a range the inner expression accepts is rejected here.
		return !(this.expression.evaluateWith(expected));
	}

	@Override
	public final boolean isWithin(NumericValue parameter1, NumericValue parameter2)
	{
		return !(this.expression.evaluateWithPair(parameter1, parameter2));
	}
}
