/*
 * Base for one-argument functions: the constructor only keeps the tokens, and loadChildren
 * compiles them into value. value stays null until then, and subclasses read it in getValue.
 */
package quabedex.base;

import quabedex.base.tokenizer.Token;

abstract class UnaryFunction extends Variable
{
	//------------------------------------------------------------------------------------
	// Attributes
	//------------------------------------------------------------------------------------

	protected Token[] tokens;
	protected Variable value;

	//------------------------------------------------------------------------------------
	// Construction
	//------------------------------------------------------------------------------------

	UnaryFunction(final Token[] toks, final SurveyScriptCompiler context)
	{
		super(context);
		this.tokens = toks;
	}

	@Override
	public void loadChildren()
	{
		// A failed compile is only logged; value stays null, and resetToDefault then does nothing.
		this.value = AesDecryptAction.compileTokens(this.tokens, this.context);
		if (this.value == null)
		{
			MessageReporter log = this.context.getLogger();
			log.reportDebugError("Unknown variable: " + Token.join(this.tokens));
		}
	}

	@Override
	public final void resetToDefault()
	{
		if (this.value != null)
		{
			this.value.resetToDefault();
		}
	}
}
