package quabedex.base;

import quabedex.base.tokenizer.Token;

/**
 * Implements the nodeexists(name) predicate: true if the questionnaire has a block or a
 * screen with the given name.
 */
final class NodeExistsCondition extends Condition
{
	private BaseText target;

	NodeExistsCondition(final Expression parent, final Token[] args, final SurveyScriptCompiler context)
	{
		super(parent);
		attach(context);
		if (args.length == 1 && (args[0].getKind() == 2 || args[0].getKind() == 3))
		{
			target = new TextExpression("", args[0].getText(), context);
			target.onLoad(context);
		}
		else
		{
			context.getLogger().reportDebugError("invalid nodeexists() statement");
		}
	}

	@Override
	public final boolean evaluate()
	{
		if (target == null)
		{
			return false;
		}
		String name = target.toString();
		if (compiler.getScreen(name) != null)
		{
			return true;
		}
		return compiler.mainBlock != null && compiler.mainBlock.findBlock(name) != null;
	}
}
