/*
 * Holds a name, an expression and a value that is set separately; resolve substitutes parameters
 * into the expression and returns the result without storing it as value.
 */
package quabedex.base;

public final class NamedExpression implements Named {
    private String name;
    private String expression;
    private String value;

    NamedExpression(String name, String expression) {
        this.name = name;
        this.expression = expression;
    }

    public final void setValue(String value) {
        this.value = value;
    }

    @Override
    public final String getName() {
        return name;
    }

    public final String resolve(ReplaceParameters replaceParams, SurveyScriptCompiler context) {
        String realValue = replaceParams.substituteWith(expression, context);

        return realValue;
    }

    public final String getValue() {
        return value;
    }
}
