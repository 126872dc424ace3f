package quabedex.base;

import quabedex.base.tokenizer.Token;

/**
 * Resets sending of infomail on upload of CAPI data.
 * 
 */
final class ResetInfomailOnUploadCommand implements Action {
    /** Current script. */
    private SurveyScriptCompiler context;

    /**
     * Constructor.
     * 
     * @param tokens
     *            The tokens.
     * @param cs1
     *            The script.
     */
    ResetInfomailOnUploadCommand(final Token[] tokens,
            final SurveyScriptCompiler cs1) {
        context = cs1;
        MessageReporter reporter = cs1.getLogger();

        if (tokens == null || tokens.length != 0) {
            reporter.reportDebugError("bad syntax: resetInfomailOnUpload()");
        }
    }

    @Override
    public void execute(final SurveyScriptCompiler cs1) {
        if (cs1.getInfoMailbox() == null) {
            cs1.getLogger().reportDebugError("No infomailbox defined");
        }
    }

    @Override
    public void run() {
        context.setSendInfoMail(false);
    }
}
