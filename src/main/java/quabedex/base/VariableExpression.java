package quabedex.base;

import quabedex.base.tokenizer.Token;

/**
 * Variable-Expression: an expression that outputs the value of a variable.
 *
 */
final class VariableExpression extends Placeholder {

    private Variable variable;

    VariableExpression(Token[] aTokens, SurveyScriptCompiler parser) {
        // The variable is fixed at construction; toString shows its current value through
        // toIntegerString.
        variable = AesDecryptAction.compileTokens(aTokens, parser);
    }

    @Override
    public final String toString() {
        return variable.toIntegerString();
    }
}
