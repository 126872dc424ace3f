/*
 * Checks a code against a question that is looked up by name at each evaluation. The first
 * argument must be a single token naming the question, and the second is compiled to the code
 * variable. An unset code gives false.
 */
package quabedex.base;

import java.util.List;

import quabedex.base.tokenizer.Token;

/**
 * Implements the haslabel(question, code) predicate: true if the labels of the question
 * contain a label with the given code.
 */
final class HasLabelCondition extends Condition
{
	private String questionName;
	private Variable code;

	HasLabelCondition(final Expression parent, final Token[] args, final SurveyScriptCompiler context)
	{
		super(parent);
		attach(context);
		List<Token[]> parts = Token.split(args, 7);
		if (parts.size() == 2 && parts.get(0).length == 1)
		{
			questionName = parts.get(0)[0].getText();
			code = AesDecryptAction.compileTokens(parts.get(1), context);
		}
		if (code == null)
		{
			context.getLogger().reportDebugError("invalid haslabel() statement: " + Token.join(args));
		}
	}

	@Override
	public final boolean evaluate()
	{
		if (code == null)
		{
			return false;
		}
		NumericValue value = code.getValue();
		if (!value.isSet())
		{
			return false;
		}
		Question q = compiler.getVariable(questionName);
		// For a SingleQuestion, the code is matched against its label group, not against its
		// answer. Other questions decide through contains, and an unknown name gives false.
		if (q instanceof SingleQuestion)
		{
			ValueLabelGroup labels = ((SingleQuestion) q).getLabels();
			return labels != null && labels.findLabel(value) != null;
		}
		return q != null && q.contains(value);
	}
}
