package quabedex.base;

import quabedex.base.misc.DataUtils;
import quabedex.base.tokenizer.Token;

/**
 * SAVE(varname)
 * 
 */
final class SaveCommand extends ActionBase {

    /** Name of the variable to be saved. */
    private String varName;

    /**
     * The constructur.
     * 
     * @param var
     *            name of the variable to be saved
     */
    SaveCommand(final String var) {
        varName = var;
    }

    @Override
    public void init(final SurveyScriptCompiler compiler) {
        // An empty variable name leaves nothing to compile.
        if (DataUtils.isAnyEmpty(new String[] { varName })) {
            return;
        }
        // Any exception from tokenizing or compiling the name is swallowed, so init never fails on
        // a bad name.
        try {
            AesDecryptAction.compileTokens(Token.tokenize(varName), compiler);
        } catch (Exception ex) {
            // ignore
        }
    }

    @Override
    public String getName() {
        // For variable "x" this gives save['x'].
        return ("save['" + varName + "']");
    }
}
