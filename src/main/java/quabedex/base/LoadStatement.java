/*
 * Implements load(a,b). execute splits the argument tokens at the first token whose kind is 8. It
 * compiles the one or two tokens before that token into the target variable and all tokens after
 * it into the source. run then resets the target to its default and sets its title to the source's
 * display text.
 */
package quabedex.base;

import quabedex.base.tokenizer.Token;

/**
 * implements the load() function
 * 
 */
final class LoadStatement implements Action {

    /** error target */
    private MessageReporter output;
    /** <code>load(a,b)</code> */
    private Token[] tokens;
    /** variable to load */
    private Variable target;
    /** source */
    private Variable source;

    /**
     * Constructor
     * 
     * @param tokens
     *            <code>load(a,b)</code>
     * @param compiler
     *            target
     */
    LoadStatement(final Token[] tokens, final SurveyScriptCompiler compiler) {
        this.tokens = tokens;
        output = compiler.getLogger();
    }

    /** {@inheritDoc} */
    @Override
    public final void run() {
        // Until execute has set both variables, for example after a syntax error, run does
        // nothing.
        if (source == null || target == null) {
            return;
        }
        String content = source.getDisplayText();
        target.resetToDefault();
        target.setTitle(content);
    }

    /** {@inheritDoc} */
    @Override
    public final void execute(final SurveyScriptCompiler compiler) {
        int sep = -1;
        for (int i = 0; i < tokens.length; i++) {
            if (tokens[i].getKind() == 8) {
                sep = i;
                break;
            }
        }
        // A missing separator (sep is -1), one at the front or one as the last token is rejected.
        // load(a,b) gives sep 1, and a target of three tokens fails below.
        if (sep <= 0 || sep >= tokens.length - 1) {
            output.reportDebugError(
                "bad syntax: load(" + Token.join(tokens) + ")");
            return;
        }
        if (sep == 1 || sep == 2) {
            // target given by one or two tokens
            target = AesDecryptAction.compileTokens(Token.tokensBefore(tokens, sep), compiler);
        } else {
            output.reportDebugError(
                "bad syntax: load(" + Token.join(tokens) + ")");
            return;
        }
        source = AesDecryptAction.compileTokens(Token.tokensAfter(tokens, sep), compiler);
    }

}
