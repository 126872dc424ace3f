/*
 * Condition whose evaluation stores a variable's value as an integer resource under the survey id
 * and returns whether the store succeeded.
 */
package quabedex.base;

final class ResourceCondition extends Condition {
    private String sessionKey;
    private String resourceName;
    private Variable variable;
    private RessourceAccess access;

    ResourceCondition(Expression parent, String variableName, String resourceName, final SurveyScriptCompiler context) {
        super(parent);

        this.access = context.getResourceAccess();
        this.variable = context.getVariable(variableName);
        this.resourceName = resourceName;
        this.sessionKey = context.getSurveyId();
    }

    @Override
    public final boolean evaluate() {
        if (!this.variable.getValue().isSet()) {
            return false;
        }

        // The cast truncates toward zero, so 3.9 is stored as 3; an unset value skips the store
        // and returns false.
        int value = (int) this.variable.getValue().value;

        return access.setIntValue(sessionKey, resourceName, value);
    }
}
