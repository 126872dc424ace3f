/*
 * Evaluates a multiplication: it reads the numeric values of the left and right operands, which
 * the superclass builds from token arrays, and wraps their product.
 */
package quabedex.base;

import quabedex.base.tokenizer.Token;

final class ProductExpression extends BinaryVariable {

  ProductExpression(final Token[] leftExpression, final Token[] rightExpression, final SurveyScriptCompiler data) {
    super(leftExpression, rightExpression, data);
  }

  // methods
  @Override
  public final NumericValue getValue() {
    return new NumericValue(left.getValue().value * right.getValue().value);
  }

}
