/*
 * Base for two-sided logical conditions: the constructor turns each token group into its own
 * Expression, so subclasses only combine the two results.
 */
package quabedex.base;

import quabedex.base.tokenizer.Token;

abstract class BinaryCondition extends Condition
{
	//------------------------------------------------------------------------------------
	// Attributes
	//------------------------------------------------------------------------------------

	protected Expression left;
	protected Expression right;


	//------------------------------------------------------------------------------------
	// Construction
	//------------------------------------------------------------------------------------

	BinaryCondition(Expression parent, Token[] left, Token[] right, final SurveyScriptCompiler context)
	{
		super(parent);

		this.left = new Expression(left);
		this.right = new Expression(right);

		// The parent's invalid-logging flag is copied before initialize runs, so both
		// sub-expressions already carry that setting while they initialize.
		this.left.setLogInvalid(parent.isLogInvalid());
		this.right.setLogInvalid(parent.isLogInvalid());

		this.left.initialize(context);
		this.right.initialize(context);
	}
}
