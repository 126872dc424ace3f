/*
 * Exposes a read-only numeric variable whose value is a record count and whose cap is a case
 * count, both asked of the resource access by survey id and variable name. The value is cached
 * until refreshModified or a negative setValue clears it, while the count is fetched anew on each
 * call. The expression built from the tokens after the name decides isActive.
 */
package quabedex.base;

import quabedex.base.tokenizer.Token;

/**
 * A numeric variable whose value is a counter read through the resource access
 */
public final class NumericVariable extends Question {

  private boolean evaluated;
  private String surveyId;
  private Expression expression;
  private boolean cached;
  private double cachedValue;

  NumericVariable(Token[] fieldTokens, SurveyScriptCompiler compiler) {
    super(fieldTokens[1].getText(), compiler);

    Token[] calcField = Token.tokensAfter(fieldTokens, 1);

    surveyId = this.context.getSurveyId();
    expression = new Expression(calcField);

    cached = false;
    valueList = null;

    evaluated = false;
  }

  @Override
  public final void refreshModified() {
    cached = false;
  }

  @Override
  public final NumericValue getValue() {
    if (!cached) {
      cachedValue = context.getResourceAccess().countRecords(surveyId, name);
      cached = true;
    }
    return new NumericValue(cachedValue);
  }

  @Override
  public final NumericValue getCount() {
    return new NumericValue(context.getResourceAccess().countCases(surveyId, name));
  }

  @Override
  public final void initialize() {
    evaluated = false;
    expression.initialize(context);
  }

  @Override
  public final String getValueString() {
    // Gives -1 while nothing is cached, for example after refreshModified, without querying the
    // resource access.
    double mval = -1;
    if (cached)
      mval = cachedValue;
    return numberFormat.format(mval);
  }

  @Override
  public final void setValue(String xx) {
    double mval = AesDecryptAction.parseDoubleValue(xx);

    // A negative input drops the cache, so the next getValue reads the record count again.
    if (mval < 0) {
      cached = false;
      cachedValue = 0;
    } else {
      cached = true;
      cachedValue = mval;
    }
  }

  @Override
  public final boolean isWritable() {
    return false;
  }

  public final boolean isActive() {
    return expression.evaluate();
  }

  public final Expression getExpression() {
    return expression;
  }
}
