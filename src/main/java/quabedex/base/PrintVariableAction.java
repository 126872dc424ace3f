/*
 * Output action that prints either a whole variable array or a single variable named by its
 * tokens. execute checks that the tokens resolve and reports a warning if they do not. buildValue
 * resolves them again through the stored context and builds the printed line.
 */
package quabedex.base;

import quabedex.base.tokenizer.Token;

final class PrintVariableAction extends AbstractOutputAction {
    private VariableArray varArray;
    private Token[] params;
    private SurveyScriptCompiler context;

    PrintVariableAction(Token[] params, SurveyScriptCompiler context, RessourceAccess ra) {
        super(context, ra);

        this.params = params;
        this.context = context;
    }

    @Override
    public final void execute(SurveyScriptCompiler context) {
        // test for an entire VarArray
        if (params.length == 1 && params[0].getKind() == 2) {
            varArray = context.getVarArray(params[0].getText());
            if (varArray != null) {
                return;
            }
        }

        Variable variable;

        // The resolved variable is not kept; buildValue looks it up again, so this call only
        // reports bad parameters early.
        if ((variable = AesDecryptAction.compileTokens(params, context)) == null) {
            context.getLogger().reportWarning(getLabel() + ": bad param '" + Token.join(params) + "'");
            return;
        }
    }

    @Override
    public final String buildValue() {
        if (varArray != null) {
            StringBuilder sb = new StringBuilder();

            sb.append("PrintAction: VarArray ").append(varArray.getName()).append(":");

            for (Question variable : varArray.getVariables()) {
                sb.append("\r\n  ").append(variable.getName()).append(": ").append(variable.toText());
            }

            return sb.toString();
        }

        Variable variable;

        if ((variable = AesDecryptAction.compileTokens(params, context)) == null) {
            return "PrintAction: Variable not found " + Token.join(params);
        }

        // An indexed variable is replaced by its currently selected element before it is printed.
        if (variable instanceof IndexedVariable) {
            variable = ((IndexedVariable) variable).selectCurrent();
        }

        // The name prefix is left empty when the variable is not a Question, giving e.g.
        // "PrintAction: " followed only by the value text.
        String varName = "";

        if (variable instanceof Question) {
            varName = ((Question) variable).getName() + ": ";
        }

        return "PrintAction: " + varName + variable.toText();
    }
}
