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
     * @param compiler
     *            The script.
     */
    ResetInfomailOnUploadCommand(final Token[] tokens,
            final SurveyScriptCompiler compiler) {
        context = compiler;
        MessageReporter reporter = compiler.getLogger();

        // Only an empty argument list is accepted; any other input is reported, but the command is
        // still created.
        if (tokens == null || tokens.length != 0) {
            reporter.reportDebugError("bad syntax: resetInfomailOnUpload()");
        }
    }

    @Override
    public void execute(final SurveyScriptCompiler compiler) {
        // A missing infomailbox is only reported; run still clears the send flag.
        if (compiler.getInfoMailbox() == null) {
            compiler.getLogger().reportDebugError("No infomailbox defined");
        }
    }

    @Override
    public void run() {
        context.setSendInfoMail(false);
    }
}
