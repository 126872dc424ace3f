/*
 * Renders a password question as a masked echo of the stored text followed by an empty password
 * field named after the question plus "p". On submit, that field is copied back into the TextItem.
 */
package quabedex.html.qview;

import quabedex.base.DataEntityMap;
import quabedex.base.LineBuffer;
import quabedex.base.TextItem;
import quabedex.base.ScreenType;
import quabedex.base.SurveyScriptCompiler;
import quabedex.html.qview.graphical.SliderHtmlBuilder;

final class PasswordQuestionView extends QuestionView {

  public PasswordQuestionView(TextItem question, ScreenType type) {
    super(question, (QViewSettings) type);
  }

  @Override
  protected final void processInput(DataEntityMap data, SurveyScriptCompiler compiler) {
    String value = data.firstValue(question.getName() + "p");
    // An absent field leaves the stored text unchanged rather than clearing it.
    if (value != null) {
      ((TextItem) question).setText(value);
    }
  }

  @Override
  public final void renderBefore(LineBuffer buffer) {
    QViewSettings view = (QViewSettings) owner;
    if (SliderHtmlBuilder.isKiActive(view, ownerIndex)) {
      SliderHtmlBuilder.writeRowsScript(buffer, question.getName(), "passwdq", null);
    }
  }

  @Override
  protected final void renderContent(LineBuffer buffer, boolean forPrint, boolean upDisabled,
      SurveyScriptCompiler compiler) {

    QViewSettings v = (QViewSettings) owner;

    renderTitleArea(buffer, v);

    final String qn = question.getName();

    String textValue = ((TextItem) question).getText();
    if (textValue != null) {
      // (?s) lets the dot match line breaks too, so every character becomes one asterisk; "ab\ncd"
      // gives five.
      buffer.addLine(textValue.replaceAll("(?s).", "*"));
    }


    // The field never carries the stored value, so each submit needs the password typed again.
    String textbox = "<input name=\"" + qn + "p\" type=\"password\" size=\"30\"\">";
    buffer.addLine(textbox);
  }



}
