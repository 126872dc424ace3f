package quabedex.base;

import quabedex.base.tokenizer.Token;

/**
 * DecQuota(variable): takes a completed case back out of the quota count of the variable,
 * the counterpart of IncQuota
 */
final class DecrementQuota extends IncQuotaAction {

  DecrementQuota(Token[] tarr, SurveyScriptCompiler ss) {
    super(tarr, ss);
    this.actionName = "DecQuota";
  }

  @Override
  public final void run() {
    if (this.variable == null) {
      return;
    }

    Variable v = this.variable instanceof IndexedVariable ? ((IndexedVariable)this.variable).selectCurrent() : this.variable;
    if (v instanceof Question) {
      this.access.addTags(this.quotaName, new String[]{((Question)v).getName()});
    }
  }
}
