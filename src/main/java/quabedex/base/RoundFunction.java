/*
 * Rounds its operand with Math.round, with halves going up: 2.5 gives 3 and -2.5 gives -2.
 */
package quabedex.base;

import quabedex.base.tokenizer.Token;

final class RoundFunction extends UnaryFunction
{
	RoundFunction(final Token[] tokens, final SurveyScriptCompiler context)
	{
		super(tokens, context);
	}

	@Override
	public final NumericValue getValue()
	{
		long value = Math.round(this.value.getValue().value);

		return new NumericValue(value);
	}
}
