package quabedex.base;

import quabedex.base.tokenizer.Token;

/**
 * Marks the interview to be reset when it is completed.
 * 
 *
 */
final class ResetOnCmplCommand implements Action {

    /** The current script. */
    private SurveyScriptCompiler context;
    
    /**
     * Constructor.
     * @param tokens The tokenlist.
     * @param compiler The Q script.
     */
    ResetOnCmplCommand(final Token[] tokens, final SurveyScriptCompiler compiler) {
        context = compiler;
        MessageReporter reporter = compiler.getLogger();

        // Only an empty argument list is accepted; other input is only reported.
        if (tokens == null || tokens.length != 0) {
            reporter.reportDebugError("bad syntax: resetOnCmpl()");
        }
    }

    @Override
    public void execute(final SurveyScriptCompiler compiler) {
    }

    @Override
    public void run() {
        // This command only sets the flag and never clears it.
        context.setResetOnComplete(true);
    }

}
