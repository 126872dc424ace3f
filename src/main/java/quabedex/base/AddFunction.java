/*
 * Sums the raw numbers of the left and right operands that BinaryVariable builds from two token
 * groups, and getValue returns the sum as a new NumericValue.
 */
package quabedex.base;

import quabedex.base.tokenizer.Token;

final class AddFunction extends BinaryVariable
{
	AddFunction(final Token[] tok0, final Token[] tok1, final SurveyScriptCompiler context)
	{
		super(tok0, tok1, context);
	}

	@Override
	public final NumericValue getValue()
	{
		double value = this.left.getValue().value + this.right.getValue().value;

		return new NumericValue(value);
	}
}
