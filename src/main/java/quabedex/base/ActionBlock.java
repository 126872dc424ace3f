/*
 * Runs its inherited actions only when a condition holds, with the condition compiled from its
 * tokens during execute.
 */
package quabedex.base;

import quabedex.base.tokenizer.Token;

class ActionBlock extends ActionSequence {
  private Token[] conditionTokens;
  protected Expression condition;

  ActionBlock(Token[] conditionTokens, Token[] actionTokens, SurveyScriptCompiler ss) {
    super(actionTokens);
    this.conditionTokens = conditionTokens;
  }

  @Override
  public void execute(SurveyScriptCompiler ss) {
    super.execute(ss);
    this.condition = new Expression(this.conditionTokens);
    this.condition.initialize(ss);
  }

  @Override
  public void run() {
    // Needs execute first, since condition stays null until then.
    if (this.condition.evaluate()) {
      this.actions.finish();
    }

  }
}
