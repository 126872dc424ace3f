/*
 * Base for value comparisons: the constructor compiles each token side into a Variable, loads that
 * Variable's children and, in debug mode, warns about comparing arrays. Subclasses supply evaluate
 * by reading the values of both sides.
 */
package quabedex.base;

import quabedex.base.tokenizer.Token;

abstract class ComparisonCondition extends Condition
{
	//------------------------------------------------------------------------------------
	// Attributes
	//------------------------------------------------------------------------------------

	protected Variable left;
	protected Variable right;


	//------------------------------------------------------------------------------------
	// Construction
	//------------------------------------------------------------------------------------

	ComparisonCondition(final Expression parent, Token[] left, Token[] right, final SurveyScriptCompiler context)
	{
		super(parent);

		// An empty side is only reported and construction goes on; the null checks below cover any
		// side that did not compile.
		if (left.length == 0 || right.length == 0)
		{
			context.getLogger().reportDebugError("invalid condition");
		}

		this.left = AesDecryptAction.compileTokens(left, context);
		this.right = AesDecryptAction.compileTokens(right, context);

		if (this.left != null)
		{
			this.left.loadChildren();
		}

		if (this.right != null)
		{
			this.right.loadChildren();
		}

		final MessageReporter log = context.getLogger();

		if (log.isDebug())
		{
			if (this.left != null)
			{
				// The name shown in the warning is read through a cast of the side to Question.
				if (this.left.isRequired())
				{
					log.reportWarning("Comparing array (" + ((Question)this.left).getName() + ") with eq/ne/ge/gt/le/lt. This is not an error, but be sure what you are doing!");
				}
			}

			if (this.right != null)
			{
				if (this.right.isRequired())
				{
					log.reportWarning("Comparing array (" + ((Question)this.right).getName() + ") with eq/ne/ge/gt/le/lt. This is not an error, but be sure what you are doing!");
				}
			}
		}
	}

	/**
	 * Comparisons never match a single expected value, and because this method is final, every
	 * comparison subclass inherits the false result.
	 */
	@Override
	public final boolean matches(NumericValue expected)
	{
		return false;
	}
}
