package quabedex.base;

import quabedex.base.tokenizer.Token;

/**
 * A cell whose values are checked against a condition.
 * 
 */
final class ConditionCell extends Question {

    /** The underlying expression. */
    private Expression cond;

    /**
     * Constructor.
     * 
     * @param spec
     *            The specification
     * @param tokens
     *            The condition tokens
     * @param logger
     *            The message logger
     */
    ConditionCell(final String spec, final Token[] tokens,
            final SurveyScriptCompiler logger) {
        super(spec, logger);
        // The condition is built once from the tokens here and reused for every value that
        // matchesValue checks.
        cond = new Expression(tokens);
        cond.setLogInvalid(true);
        cond.initialize(logger);
        // Condition cells start without a default value.
        defaultValue = null;
    }

    /**
     * Checks, if a value matches the condition.
     * 
     * @param string
     *            The submitted answer
     * @return True, if the condition matches the value
     */
    @Override
    public boolean matchesValue(final NumericValue string) {
        // The answer passes only when the condition expression evaluates true with this value.
        return cond.evaluateWith(string);
    }
}
