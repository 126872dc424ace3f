/*
 * Tests whether a variable's integer text fully matches a regular expression and returns 1 or 0.
 * loadChildren parses the arguments into a compiled Pattern and an input. getValue compiles the
 * input late if it is still missing and then runs the match.
 */
package quabedex.base;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import quabedex.base.enums.LOGLEVEL;
import quabedex.base.tokenizer.Token;

final class RegExpFunction extends Variable
{
	//------------------------------------------------------------------------------------
	// Attributez
	//------------------------------------------------------------------------------------

	private Pattern pattern;
	private Variable input;

	private Token[] args;
	private Token[] inputTokens;


	//------------------------------------------------------------------------------------
	// Construction
	//------------------------------------------------------------------------------------

	RegExpFunction(Token[] params, final SurveyScriptCompiler context)
	{
		super(context);
		this.args = params;
	}

	@Override
	public final void loadChildren()
	{
		final MessageReporter log = this.context.getLogger();

		final List<Token[]> parameters = Token.split(this.args, 7);

		// Exactly two argument groups are required, and the first must be a single token of kind 3
		// holding the pattern. Otherwise inputTokens stays null, and getValue only logs an error
		// and returns 0.
		if (parameters == null || parameters.size() != 2 || parameters.get(0).length != 1 || parameters.get(0)[0].getKind() != 3)
		{
			log.reportDebugError(String.format("RegExp: Bad syntax [%s]", Token.join(this.args)));
			return;
		}

		try
		{
			this.pattern = Pattern.compile(parameters.get(0)[0].getText());
		}
		catch (final PatternSyntaxException e)
		{
			log.reportDebugError(String.format("RegExp: Invalid pattern [%s]", Token.join(this.args)));
		}

		this.inputTokens = parameters.get(1);

		switch (this.inputTokens.length)
		{
		case 1: // single token
			this.input = AesDecryptAction.compileTokens(this.inputTokens, this.context);
			break;
		case 2: // could be reference to a row in vararray
			if (inputTokens[1].getKind() != 5)
			{
				log.reportDebugError(String.format("RegExp: Bad syntax [%s]", Token.join(this.args)));
				break;
			}
			// check for vararray
			String vararrayName = inputTokens[0].getText();
			// For a var array row, only the existence of the array is checked here; input stays
			// null and is compiled on the first call to getValue, as it is for the default case.
			VariableArray va = this.context.getVarArray(vararrayName);
			if (va == null)
			{
				log.reportDebugError(String.format("RegExp: Unknown VarArray [%s]", vararrayName));
			}
			break;
		default:
			break;
		}
	}

	@Override
	public final NumericValue getValue()
	{
		if (this.input == null && inputTokens != null)
		{
			this.input = AesDecryptAction.compileTokens(this.inputTokens, this.context);
		}

		if (this.pattern == null || this.input == null)
		{
			context.getResourceAccess().logWithSource(LOGLEVEL.ERROR, context, "Runtime error while using RegExp. Unknown variable or invalid pattern");

			return new NumericValue(0.0D);
		}

		// Matcher.matches needs the whole string to match: the pattern [0-9]{2} gives 1 for 42 but
		// 0 for 421.
		final Matcher m = this.pattern.matcher(this.input.toIntegerString());

		return new NumericValue(m.matches() ? 1 : 0);
	}
}
