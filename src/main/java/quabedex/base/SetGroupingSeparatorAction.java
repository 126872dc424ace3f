/*
 * Takes a one-character argument when compiled and, once run, makes it the compiler's grouping
 * separator. execute must come first: it checks the argument and keeps the compiler that run then
 * uses.
 */
package quabedex.base;

import quabedex.base.tokenizer.Token;

final class SetGroupingSeparatorAction implements Action
{
	private Token[] args;
	private String separator;
	private SurveyScriptCompiler context;

	SetGroupingSeparatorAction(Token[] args)
	{
		this.args = args;
	}
	
	@Override
	public final void run()
	{
		if (separator != null)
			context.setGroupingSeparator(separator.charAt(0));
	}
	
	@Override
	public final void execute(SurveyScriptCompiler context)
	{
		MessageReporter logger = context.getLogger();
		this.context = context;
		// Only a first token of kind 2 or 3 is read, and its text must be exactly one character
		// long. For example, "," is kept, while ",," or an empty text is dropped.
		if (args[0].getKind() == 2 || args[0].getKind() == 3)
		{
			separator = args[0].getText();
			if ((separator != null) && (separator.length() != 1))
				separator = null;
		}
		if (separator == null)
			logger.reportDebugError("SetGroupingSeparatorAction: needs exactly one character (" + Token.join(args) + ")");
	}
}
