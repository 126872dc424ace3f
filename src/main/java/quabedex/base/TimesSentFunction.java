/*
 * Returns how often a question or a screen was sent, read from its visit count. The constructor
 * resolves the target once from a single token. getValue prefers a screen, then a question, and
 * falls back to 0.
 */
package quabedex.base;

import quabedex.base.tokenizer.Token;

/**
 * This variable tells how often a question or a screen was sent.
 *
 */
final class TimesSentFunction extends UnaryFunction {

    private AbstractQuestion question;
    private QScreen screen;

    TimesSentFunction(final Token[] toks, final SurveyScriptCompiler context) {
        super(toks, context);
        if ((toks.length != 1) || (toks[0].getKind() != 2)) {
            context.getLogger().reportDebugError("timesSent(QNAME) bad syntax");

            return;
        }
        final String varName = toks[0].getText();
        final String fName = varName.split("\\.")[0];

        // A .screen suffix, matched regardless of case, selects a screen. In both branches only
        // the text before the first dot is the name, so Q1.Screen looks up the screen Q1.
        if (varName.toLowerCase().endsWith(".screen")) {
            this.screen = context.getScreen(fName);

            if (this.screen == null) {
                context.getLogger().reportDebugError("timesSent() unknown screen: " + fName);

                return;
            }
        }
        else {
            this.question = context.getQuestion(fName);

            if (this.question == null) {
                context.getLogger().reportDebugError("timesSent() unknown question: " + fName);

                return;
            }
        }

    }

    /**
     * Left empty so that the parent does not compile the token into value.
     */
    @Override
    public final void loadChildren() {
    }

    @Override
    public final NumericValue getValue() {
        if (this.screen != null) {
            return new NumericValue(this.screen.getVisitCount());
        }

        return new NumericValue(this.question == null ? 0.0 : this.question.getVisitCount());
    }
}
