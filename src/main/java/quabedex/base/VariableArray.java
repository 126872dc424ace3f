/*
 * A named group of questions given by token names. The constructor only records the names;
 * resolveVariables must run before lookups to fetch each question from the compiler. An unknown
 * name leaves a null entry and produces a debug error.
 */
package quabedex.base;

import quabedex.base.tokenizer.Token;

/**
 * provides an implementation for a variable array
 *
 */
public final class VariableArray implements Named {

    private String name;
    private Question[] variables;
    private String[] variableNames;
    private SurveyScriptCompiler compiler;

    public VariableArray(String aName, Token[] tokens, SurveyScriptCompiler parser) {
        name = aName;
        compiler = parser;

        variables = new Question[tokens.length];
        variableNames = new String[tokens.length];
        for (int i = 0; i < tokens.length; i++) {
            variableNames[i] = tokens[i].getText();
        }
    }

    public final void resolveVariables() {
        for (int i = 0; i < variables.length; i++) {
            variables[i] = compiler.getVariable(variableNames[i]);
            if (variables[i] == null) {
                compiler.getLogger().reportDebugError(String.format("VarArray %s: Unknown variable '%s'", name, variableNames[i]));
            }
        }
    }

    @Override
    public final String getName() {
        return name;
    }

    public final Question getVariable(int ix) {
        // Indexes are 1-based: ix 1 returns variables[0], 0 or below returns null, and an index
        // past the length throws ArrayIndexOutOfBoundsException.
        if (ix <= 0) {
            return null;
        }
        return variables[ix - 1];
    }

    public final Question[] getVariables() {
        // Returns the internal array itself; its entries stay null until resolveVariables has run.
        return variables;
    }

}
