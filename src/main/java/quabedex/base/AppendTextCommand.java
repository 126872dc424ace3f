/*
 * Appends text to a variable: execute resolves a three-token command (variable name, a kind 7
 * token, text) through the compiler. run then concatenates the evaluated text onto the variable's
 * integer string, so execute must come first.
 */
package quabedex.base;

import quabedex.base.tokenizer.Token;

/**
 * command that appends a text to a variable
 *
 */
final class AppendTextCommand implements Action {

    private Token[] tokens;
    private Variable variable;
    private BaseText text;

    AppendTextCommand(Token[] aTokens) {
        tokens = aTokens;
    }

    @Override
    public final void execute(SurveyScriptCompiler p) {
        if (tokens.length == 3 && tokens[1].getKind() == 7) {
            variable = p.getVariable(tokens[0].getText());
            text = new TextExpression("", tokens[2].getText(), p);
            text.onLoad(p);
        }
        // A wrong token shape leaves the fields null, and the only effect is a debug error.
        if (variable == null || text == null) {
            p.getLogger().reportDebugError("invalid appendText Command " + Token.join(tokens));
        }
    }

    @Override
    public final void run() {
        String old = variable.toIntegerString();
        String s = old + text.toString();
        variable.setText(s);
    }
}
