/*
 * Sets one screen's jump target to a block or screen named at runtime. The constructor builds both
 * text expressions only when the arguments are three tokens with a kind-7 token in the middle.
 * execute loads those texts and, in debug mode only, checks that literal names resolve. run looks
 * up both names and sets the jump only when both are found.
 */
package quabedex.base;

import quabedex.base.tokenizer.Token;

final class SetNextAction implements Action
{
	private SurveyScriptCompiler context;
	private Token[] args;
	private BaseText first;
	private BaseText second;
	private QScreen instance;
	private Object target;
	
	SetNextAction(Token[] args, SurveyScriptCompiler context)
	{
		this.context = context;
		this.args = args;
		if ((this.args.length == 3) && (this.args[1].getKind() == 7))
		{
			first = new TextExpression("", this.args[0].getText(), context);
			second = new TextExpression("", this.args[2].getText(), context);
		}		
	}
	
	@Override
	public final void run()
	{
		// Null texts mean the constructor rejected the argument shape, so the action does nothing.
		if ((first == null) || (second == null))
			return;
		instance = this.context.mainBlock.findScreen(first.toString());
		String targetid = second.toString();
		target = lookupInstance(targetid);
		// The jump is stored as the target's id text, not the object found. The lookup only
		// confirms that a block or screen with that id exists.
		if ((instance != null) && (target != null))
			instance.setJumpTarget(targetid);
	}
	
	@Override
	public final void execute(SurveyScriptCompiler context)
	{
		if (first != null)
			first.onLoad(context);
		if (second != null)
			second.onLoad(context);

		// Outside debug mode, bad names are not reported here; run quietly skips the jump instead.
		if (!context.getLogger().isDebug())
			return;
		
		if ((args.length == 3) && (args[1].getKind() == 7))
		{
			if (args[0].getKind() == 2)
			{
				instance = context.mainBlock.findScreen(args[0].getText());
				if (instance == null)
					context.getLogger().reportError("SetNext unknown instance " + args[0].getText());
			}
			if (args[2].getKind() == 2)
			{
				target = lookupInstance(args[2].getText());
				if (target == null)
					context.getLogger().reportError("SetNext unknown instance " + args[2].getText());
			}
		}
		else
		{
			context.getLogger().reportError("invalid action command " + Token.join(args));
		}
	}
	
	/**
	 * Blocks are searched before screens, so if an id names both, the block is found.
	 */
	private Object lookupInstance(String id)
	{
		Object target = context.mainBlock.findBlock(id);
		if (target == null)
			target = context.mainBlock.findScreen(id);
		return(target);
	}
}
