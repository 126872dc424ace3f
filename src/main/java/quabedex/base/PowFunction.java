/*
 * Raises one variable's value to the power of another's, using Math.pow on the compiled base and
 * exponent.
 */
package quabedex.base;

import quabedex.base.tokenizer.Token;

final class PowFunction extends Variable
{
	//------------------------------------------------------------------------------------
	// Attributes
	//------------------------------------------------------------------------------------

	private Variable base;
	private Variable exponent;

	private MessageReporter log;


	//------------------------------------------------------------------------------------
	// Construction
	//------------------------------------------------------------------------------------

	PowFunction(Token[] params, final SurveyScriptCompiler context)
	{
		super(context);
		this.log = context.getLogger();

		// Only the form base, comma, exponent is accepted: exactly three tokens with a comma in
		// the middle, each operand compiled from one token's text.
		if (params.length == 3 && params[1].equalsText(","))
		{
			this.base = AesDecryptAction.compileText(params[0].getText(), context);
			this.exponent = AesDecryptAction.compileText(params[2].getText(), context);
		}
		else
		{
			if (this.log.isDebug())
			{
				this.log.reportError(Token.join(params));
			}
		}

		if (this.log.isDebug())
		{
			if (this.base == null)
			{
				// The length checks keep these messages from indexing past a short token array,
				// for example for pow() with no arguments.
				this.log.reportError(String.format("pow(base, exponent) unknown base variable [%s]", params.length > 0 ? params[0].getText() : ""));
			}

			if (this.exponent == null)
			{
				this.log.reportError(String.format("pow(base, exponent) unknown exponent variable [%s]", params.length > 2 ? params[2].getText() : ""));
			}
		}
	}

	@Override
	public final NumericValue getValue()
	{
		// A missing operand counts as 0.0, so with both missing the result is Math.pow(0, 0) =
		// 1.0, while pow(2, 3) gives 8.0.
		final double baseValue = (this.base == null ? 0.0D : this.base.getValue().value);
		final double exponentValue = (this.exponent == null ? 0.0D : this.exponent.getValue().value);

		return new NumericValue(Math.pow(baseValue, exponentValue));
	}
}
