/*
 * Reports the column count of its compiled operand as a number.
 */
package quabedex.base;

import quabedex.base.tokenizer.Token;

final class IndexFunction extends UnaryFunction
{
	private VariableArray varArray;

	IndexFunction(final Token[] toks, final SurveyScriptCompiler context)
	{
		super(toks, context);
	}

	@Override
	public final void loadChildren()
	{
		// A single token that names a known var array is kept in varArray and the parent's token
		// compilation is skipped; any other input is compiled by UnaryFunction.
		if ((this.tokens.length == 1) && this.tokens[0].getKind() == 2)
		{
			this.varArray = this.context.getVarArray(this.tokens[0].getText());
			if (this.varArray != null)
			{
				return;
			}
		}

		super.loadChildren();
	}

	@Override
	public final NumericValue getValue()
	{
		int size = this.value.getColumnCount();

		return new NumericValue(size);
	}
}
