/*
 * Evaluates a case-insensitive substring test. The constructor splits the arguments into a
 * variable and a single text token, which it wraps as a text expression. evaluate compares their
 * current texts on each call.
 */
package quabedex.base;

import java.util.List;

import quabedex.base.tokenizer.Token;

/**
 * Implements the containstext(variable, "text") predicate: true if the text value of the
 * variable contains the given text (ignoring case).
 */
final class ContainsTextCondition extends Condition
{
	private Variable variable;
	private BaseText search;

	ContainsTextCondition(final Expression parent, final Token[] args, final SurveyScriptCompiler context)
	{
		super(parent);
		attach(context);
		List<Token[]> parts = Token.split(args, 7);
		if (parts.size() == 2 && parts.get(1).length == 1)
		{
			variable = AesDecryptAction.compileTokens(parts.get(0), context);
			search = new TextExpression("", parts.get(1)[0].getText(), context);
			search.onLoad(context);
		}
		// A wrong argument count or text part leaves variable null, so evaluate returns false
		// without touching search.
		if (variable == null)
		{
			context.getLogger().reportDebugError("invalid containstext() statement: " + Token.join(args));
		}
	}

	@Override
	public final boolean evaluate()
	{
		if (variable == null)
		{
			return false;
		}
		String text = variable.getValueString();
		String part = search.toString();
		if (text == null || part == null)
		{
			return false;
		}
		// Both sides are lower-cased, so "Berlin" contains "ERL".
		return text.toLowerCase().contains(part.toLowerCase());
	}
}
