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
     * @param compiler
     *            The script.
     */
    SendInfomailOnUploadCommand(final Token[] tokens,
            final SurveyScriptCompiler compiler) {
        context = compiler;
        MessageReporter reporter = compiler.getLogger();

        // Only an empty argument list is accepted; any other input is reported, but the command is
        // still created.
        if (tokens == null || tokens.length != 0) {
            reporter.reportDebugError("bad syntax: sendInfomailOnUpload()");
        }
    }

    @Override
    public void execute(final SurveyScriptCompiler compiler) {
        // A missing infomailbox is only reported; run still sets the send flag.
        if (compiler.getInfoMailbox() == null) {
            compiler.getLogger().reportDebugError("No infomailbox defined");
        }
    }

    @Override
    public void run() {
        context.setSendInfoMail(true);
    }
}
