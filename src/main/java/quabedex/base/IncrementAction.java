/*
 * Adds one to a variable's numeric value when run, so a value of 3 becomes 4.0.
 */
package quabedex.base;

import quabedex.base.tokenizer.Token;

final class IncrementAction extends VariableAction {
  IncrementAction(Token[] tokens, SurveyScriptCompiler questions) {
    super(tokens, questions, "inc()");
  }

  @Override
  public final void run() {
    this.variable.setValue(new NumericValue(this.variable.getValue().value + 1.0D));
  }
}
