/*
 * Supplies text for a name. init either flags the special name "_encryptedcaseid" (matched
 * ignoring case) or compiles the name into a variable. getName then returns the transformed
 * study/survey id, the variable's integer string, or "" when no variable exists. init must run
 * first because getName reads the context.
 */
package quabedex.base;

import quabedex.base.misc.DataUtils;
import quabedex.base.tokenizer.Token;
import quabedex.html.server.SurveyServer;

/**
 * an Action that calculates a TextSource
 *
 */
final class VariableTextSource extends ActionBase {

    private Variable variable;
    private String name;
    private SurveyScriptCompiler context;
    private boolean encryptedCaseId;

    VariableTextSource(String tokenList) {
        name = tokenList;
    }

    @Override
    public final void init(SurveyScriptCompiler parser) {
        context = parser;
        // An empty name leaves both the flag and the variable unset, so getName returns "".
        if (DataUtils.isAnyEmpty(name)) {
            return;
        }
        if (name.equalsIgnoreCase("_encryptedcaseid")) {
            encryptedCaseId = true;
            return;
        }
        // If compileTokens throws, the exception is swallowed and variable stays null, so getName
        // returns "".
        try {
            variable = AesDecryptAction.compileTokens(Token.tokenize(name), context);
            variable.loadChildren();
        } catch (Exception ex) {
        }
    }

    @Override
    public final String getName() {
        if (encryptedCaseId) {
            return SurveyServer.transformLfd(context.getStudyId(), context.getSurveyId());
        } else if (variable == null) {
            return "";
        }
        return variable.toIntegerString();
    }
}
