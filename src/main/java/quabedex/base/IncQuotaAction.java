/*
 * Removes a question's name as a tag from the quota named by the survey id, and marks that name as
 * exported. execute resolves the target variable once; run acts on it each time.
 */
package quabedex.base;

import quabedex.base.tokenizer.Token;

class IncQuotaAction implements Action {
  protected RessourceAccess access;
  private MessageReporter log;
  protected SurveyScriptCompiler session;
  protected String quotaName;
  protected String actionName;
  private Token[] tokens;
  protected Variable variable;

  IncQuotaAction(Token[] tarr, SurveyScriptCompiler ss) {
    this.session = ss;
    this.actionName = "IncQuota";
    this.tokens = tarr;
    this.log = ss.getLogger();
    this.access = ss.getResourceAccess();
    this.quotaName = ss.getSurveyId();
  }

  @Override
  public final void execute(SurveyScriptCompiler ss) {
    // Only a Question or IndexedVariable is kept; anything else clears variable, so run does
    // nothing.
    this.variable = AesDecryptAction.compileTokens(this.tokens, ss);
    if (this.variable != null && (this.variable instanceof Question || this.variable instanceof IndexedVariable)) {
      return;
    } else {
      this.variable = null;
      this.log.reportDebugError(this.actionName + ": Unknown variable (" + Token.join(this.tokens) + ")");
    }
  }

  @Override
  public void run() {
    if (this.variable == null) {
      return;
    }

    // An indexed variable is narrowed to its current element, which must itself be a Question.
    Variable v = this.variable instanceof IndexedVariable ? ((IndexedVariable)this.variable).selectCurrent() : this.variable;
    if (!(v instanceof Question)) {
      return;
    } else {
      String varName = ((Question)v).getName();
      this.session.addExportedVar(varName);
      this.access.removeTags(this.quotaName, new String[]{varName});
    }
  }
}
