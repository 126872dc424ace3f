package quabedex.base;

import quabedex.base.tokenizer.Token;

class ActionBlock extends ActionSequence {
  private Token[] tokens2;
  protected Expression condition;

  ActionBlock(Token[] tokens1, Token[] tokens0, SurveyScriptCompiler ss) {
    super(tokens0);
    this.tokens2 = tokens1;
  }

  @Override
  public void execute(SurveyScriptCompiler ss) {
    super.execute(ss);
    this.condition = new Expression(this.tokens2);
    this.condition.initialize(ss);
  }

  @Override
  public void run() {
    if (this.condition.evaluate()) {
      this.actions.finish();
    }

  }
}
