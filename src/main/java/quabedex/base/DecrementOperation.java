/*
 * Lowers the variable's numeric value by one on each run, so 3 becomes 2.
 */
package quabedex.base;

import quabedex.base.tokenizer.Token;

final class DecrementOperation extends VariableAction {
  DecrementOperation(Token[] tokens, SurveyScriptCompiler questions) {
    super(tokens, questions, "dec()");
  }

  @Override
  public final void run() {
    this.variable.setValue(new NumericValue(this.variable.getValue().value - 1.0D));
  }
}
