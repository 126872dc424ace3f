/*
 * Behaves as HtmlSurveyRenderer except that isDebug always reports true.
 */
package quabedex.html.qview;

import quabedex.base.ConsoleWriter;

public final class HtmlSurveyRendererV2 extends HtmlSurveyRenderer {

  public HtmlSurveyRendererV2(ConsoleWriter cons) {
    super(cons);
  }

  @Override
  public final boolean isDebug() {
    return true;
  }
}
