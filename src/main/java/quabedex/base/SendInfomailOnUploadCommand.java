package quabedex.base;

import quabedex.base.tokenizer.Token;

/**
 * Sends infomail on upload of CAPI data.
 * 
 */
final class SendInfomailOnUploadCommand implements Action {

    /** Current script. */
    private SurveyScriptCompiler context;

    /**
     * The constructor.
     * 
     * @param tokens
     *            The tokens.
     * @param cs1
     *            The script.
     */
    SendInfomailOnUploadCommand(final Token[] tokens,
            final SurveyScriptCompiler cs1) {
        context = cs1;
        MessageReporter reporter = cs1.getLogger();

        if (tokens == null || tokens.length != 0) {
            reporter.reportDebugError("bad syntax: sendInfomailOnUpload()");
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
        context.setSendInfoMail(true);
    }
}
