/*
 * Checks when it is built that the command was called with no arguments and reports a debug error
 * otherwise. Compile-time execution does nothing. At run time, it asks the script's resource
 * access to remove the upload entry built from the current survey and study ids.
 */
package quabedex.base;

import de.jalvivan.q.capi.model.UploadEntry;
import quabedex.base.tokenizer.Token;

/**
 * Action that resets a CAPI upload.
 *
 */
final class ResetCapiUploadCommand implements Action {

    /** The current script. */
    private SurveyScriptCompiler context;

    /**
     * Constructor.
     *
     * @param tokens
     *            The tokenlist.
     * @param compiler
     *            The Q script.
     */
    ResetCapiUploadCommand(final Token[] tokens,
            final SurveyScriptCompiler compiler) {
        context = compiler;
        MessageReporter reporter = compiler.getLogger();

        if (tokens == null || tokens.length != 0) {
            reporter.reportDebugError("bad syntax: resetCapiUpload()");
        }
    }

    @Override
    public void execute(final SurveyScriptCompiler compiler) {
    }
    
    @Override
    public void run() {
        RessourceAccess resAccess = context.getResourceAccess();
        // The entry passed in is identified only by the survey id and the study id.
        resAccess.removeUpload(new UploadEntry(context.getSurveyId(),
                context.getStudyId()));
    }
}
