/*
 * Action that binds a variable to a media count. execute parses "<variable> <kind-7 token> <key>"
 * and captures the survey id. run assigns the variable the count from the resource access for that
 * key and survey.
 */
package quabedex.base;

import quabedex.base.tokenizer.Token;

final class GetCountValueStatement implements Action
{
    private Token[] tokens;
    private RessourceAccess access;
    private String variableKey, surveyId;
    private Variable countVariable;
    
    GetCountValueStatement(Token[] tokens, SurveyScriptCompiler context)
    {
        this.tokens = tokens;
        // The resource access is taken from the compiler at construction, before execute runs.
        access = context.getResourceAccess();
    }
    
    @Override
    public final void execute(SurveyScriptCompiler compiler)
    {
        // Exactly three tokens are required, with the middle one of kind 7; any other shape leaves
        // countVariable null.
        if (tokens.length == 3 && tokens[1].getKind() == 7)
        {
            countVariable = compiler.getVariable(tokens[0].getText()); 
            if (countVariable != null)
                variableKey = tokens[2].getText();
            surveyId = compiler.getSurveyId();
        }
        
        if (countVariable == null)
            compiler.getLogger().reportDebugError("invalid getCountValue statement");
    }
    
    @Override
    public final void run()
    {
        if (countVariable == null)
            return;
        // The count is fetched anew on each run, so the value follows the current media state.
        countVariable.setValue(new NumericValue(access.countMedia(variableKey, surveyId)));
    }
}
