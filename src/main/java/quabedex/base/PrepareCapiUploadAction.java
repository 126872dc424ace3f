/*
 * Marks the compiler's CAPI upload as prepared when run; the constructor reports a debug error
 * unless the token array is non-null and empty, but it still builds the action.
 */
package quabedex.base;

import quabedex.base.tokenizer.Token;

final class PrepareCapiUploadAction implements Action
{
    private SurveyScriptCompiler context;

    PrepareCapiUploadAction(Token[] tokens, SurveyScriptCompiler question)
    {
        this.context = question;
        MessageReporter logger = question.getLogger();
        if (tokens == null || tokens.length != 0)
            logger.reportDebugError("bad syntax: prepareCapiUpload()");
    }

    @Override
    public void run()
    {
        context.setCapiUploadPrepared(true);
    }

    @Override
    public void execute(SurveyScriptCompiler question)
    {

    }
    
}
