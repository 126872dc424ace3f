/*
 * Builds a password text expression when compiled. When run, it passes that text, together with
 * the survey id and environment id, to the host's resource access check.
 */
package quabedex.base;

import quabedex.base.tokenizer.Token;

/**
 * set a new password for this resource : setPassword({password})
 *
 */
final class SetPasswordAction implements Action
{
	private Token[] args;
	private BaseText password;
	private SurveyScriptCompiler context;
	
	SetPasswordAction(Token[] args, SurveyScriptCompiler context)
	{
		this.args = args;
		this.context = context;
	}
	
	@Override
	public final void execute(SurveyScriptCompiler context)
	{
		MessageReporter logger = context.getLogger();
		// The argument list must match a single kind-3 token. Otherwise an error is reported and
		// password stays null.
		if (!Token.matchesTypes(args, new int[] {3}))
		{
			logger.reportDebugError("setPassword: " + Ressources.resourceMap.getText("ERR_SC_MISS_PARAM"));
			return;
		}
		password = new TextExpression("", args[0].getText(), context);
		password.onLoad(context);
	}
	
	@Override
	public final void run()
	{
		// A null password means execute failed or never ran, so nothing is sent.
		if (password == null)
			return;
		RessourceAccess access = context.getResourceAccessForHost();
		access.isValidId(context.getSurveyId(), context.environment.getId(), password.toString());
	}
}
