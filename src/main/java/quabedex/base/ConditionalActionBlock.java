/*
 * Adds an else branch to the conditional block: a second action list, built from its own tokens
 * during execute, is finished when the condition is false and the first list is finished when it
 * is true.
 */
package quabedex.base;

import quabedex.base.tokenizer.Token;
import quabedex.base.tokenizer.TokenList;

final class ConditionalActionBlock extends ActionBlock {
  private Token[] actionTokens;
  private ActionList actions2;

  ConditionalActionBlock(Token[] tokens3, Token[] tokens1, Token[] tarr, SurveyScriptCompiler ss, RessourceAccess access) {
    super(tokens3, tokens1, ss);
    this.actionTokens = tarr;
  }

  @Override
  public final void execute(SurveyScriptCompiler ss) {
    super.execute(ss);
    this.actions2 = new ActionList();
    MessageReporter logger = ss.getLogger();

    for(int i = 0; i < this.actionTokens.length; ++i) {
      // Only kind 1 entries are token lists that parse into actions; any other entry is dropped,
      // with an error logged only in debug mode.
      if (this.actionTokens[i].getKind() == 1) {
        Token[] lst = ((TokenList)this.actionTokens[i]).getTokenArray();
      this.actions2.parse(lst, ss);
      } else if (logger.isDebug()) {
        logger.reportError("invalid action command");
      }
    }

    this.actions2.execute(ss);
  }

  @Override
  public final void run() {
    if (this.condition.evaluate()) {
      this.actions.finish();
    } else {
      this.actions2.finish();
    }

  }
}
