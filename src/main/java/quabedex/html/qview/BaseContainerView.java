/*
 * Abstract screen block with three rendering hooks for prefix, body and footer that do nothing by
 * default, so a subclass overrides only the stages it writes output for.
 */
package quabedex.html.qview;

import quabedex.base.AssertionResult;
import quabedex.base.LineBuffer;
import quabedex.base.ScreenBlock;
import quabedex.base.ScreenType;
import quabedex.base.SurveyScriptCompiler;

abstract class BaseContainerView extends ScreenBlock {
  BaseContainerView(ScreenType type) {
    super(type);
  }

  public void renderPrefix(SurveyScriptCompiler compiler, LineBuffer buffer) {

  }

  public void renderBody(LineBuffer buffer, AssertionResult result, boolean forPrint,
      SurveyScriptCompiler compiler) {

  }

  public void renderFooter(SurveyScriptCompiler compiler, LineBuffer buffer) {

  }
}
