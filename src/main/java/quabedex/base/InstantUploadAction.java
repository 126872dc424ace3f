/*
 * Turns on instant upload for the session when run, but only in CAPI builds.
 */
package quabedex.base;

import quabedex.base.tokenizer.Token;

final class InstantUploadAction implements Action {
  private SurveyScriptCompiler session;

  InstantUploadAction(Token[] tarr, SurveyScriptCompiler ss) {
    this.session = ss;
    MessageReporter log = ss.getLogger();
    // Only a non-null, empty argument list is valid syntax.
    if (tarr == null || tarr.length != 0) {
      log.reportDebugError("bad syntax: instantCapiUpload()");
    }

  }

@Override
public final void execute(SurveyScriptCompiler ss) {}

  @Override
  public final void run() {
    if (BuildConfig.isCapiBuild()) {
      this.session.setInstantUpload(true);
    }
  }
}
