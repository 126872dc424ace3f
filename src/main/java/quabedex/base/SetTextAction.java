/*
 * Assigns text to a variable. execute splits the arguments into a target, a text and an optional
 * pattern, then compiles them. run evaluates the text, may cut it down with the pattern, and
 * stores the result. For address questions, run also forwards the value as a CATI address field.
 */
package quabedex.base;

import de.jalvivan.q.webcati.CatiRequests;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import quabedex.base.enums.LOGLEVEL;
import quabedex.base.tokenizer.Token;

/**
 * sets a question text variable to some value
 *
 */
final class SetTextAction implements Action
{
	private Token[] args;
	private BaseText pattern;
	private Variable variable;
	private BaseText text;
	private SurveyScriptCompiler context;

	SetTextAction(Token[] args, SurveyScriptCompiler context)
	{
		this.args = args;
		this.context = context;
	}
	
	@Override
	public final void execute(SurveyScriptCompiler context)
	{
		MessageReporter logger = context.getLogger();
		// chunks.get(0) is the target, chunks.get(1) the text and chunks.get(2), if present, a
		// regex pattern.
		List<Token[]> chunks = Token.split(args, 7, 3);
		if (chunks.size() < 2)
		{
			logger.reportDebugError("setText: " + Ressources.resourceMap.getText("ERR_SC_MISS_PARAM"));
			return;
		}
		Token[] targetTokens = chunks.get(0);
		Token[] textTokens = chunks.get(1);
		// The text is only accepted when its chunk is a single token. Otherwise text stays null
		// and the command is reported as invalid below.
		if (textTokens.length == 1)
		{
			text = new TextExpression("", textTokens[0].getText(), context);
			text.onLoad(context);
		}
		if (chunks.size() == 3)
		{
			pattern = new TextExpression("", chunks.get(2)[0].getText(), context);
			pattern.onLoad(context);
		}
		
		variable = AesDecryptAction.compileTokens(targetTokens, context);
		if ((variable == null) || (text == null) || ((chunks.size() == 3) && (pattern == null)))
			context.getLogger().reportDebugError("invalid setText command " + Token.join(args));
	}
	
	@Override
	public final void run()
	{
		String value = text.toString();
		if (pattern != null)
		{
			String patternString = pattern.toString();
			try
			{
				// The first match's capture group 1 replaces the value. For example, pattern
				// "(\d+)" on "abc123" yields "123".
				Pattern regexPattern = Pattern.compile(patternString);
				Matcher matcher = regexPattern.matcher(value);
				if (matcher.find())
				{
					value = matcher.group(1);
				}
				else
				{
					// A missing match is thrown so it takes the same warning path as a bad pattern
					// or a pattern without group 1. In each case, value keeps the full text.
					throw new Exception();
				}
			}
			catch (Exception ex)
			{
				context.log(LOGLEVEL.WARNING, String.format("setText(): Couldn't match %s in %s", patternString, value));
			}
		}

		this.variable.setText(value);		
		if (variable instanceof Question)
		{
			Question question;
			if ((question = (Question) variable).isAddressVariable())
			{
				// The field name is the question name without its first 13 characters.
				String field = question.getName().substring(13);
				CatiRequests.setAddressField(context, field, value);
			}
		}
	}
}
