/*
 * Renders a free-text question as a single-line input or a textarea and stores the submitted text
 * on the OpenQuestion. The form field is the question name plus "o". It is read back in
 * processInput and written in renderContent or, when showText is off, filled by a script from
 * renderAfter.
 */
package quabedex.html.qview;

import java.lang.reflect.Type;

import quabedex.base.DataEntityMap;
import quabedex.base.LineBuffer;
import quabedex.base.OpenQuestion;
import quabedex.base.ScreenType;
import quabedex.base.SurveyScriptCompiler;
import quabedex.base.misc.DataUtils;
import quabedex.html.qview.HTMLTools.CSSClass;
import quabedex.html.qview.graphical.SliderHtmlBuilder;

final class OpenQuestionView extends QuestionView {



  public OpenQuestionView(OpenQuestion question, ScreenType type) {
    super(question, (QViewSettings) type);
  }

  @Override
  protected final void processInput(DataEntityMap data, SurveyScriptCompiler compiler) {
    String value;
    OpenQuestion oq = (OpenQuestion) this.question;
    String id = question.getName();

    // A missing field is stored as an empty string.
    value = data.firstValue(id + "o");
    if (value == null) {
      value = "";
    }

    // For plotted questions the text must parse as a JSON list of Coordinates; the parsed result
    // is discarded and any failure stores an empty string instead.
    if (oq.isPlotted()) {
      try {
        Type coordinatesArrayList = new CoordinatesListTypeToken(this).getType();
        // try deserialize coordinates array here
        DataUtils.fromJson(value, coordinatesArrayList);
      } catch (Exception e) {
        value = "";
      }
    }
    oq.setValue(value);
  }

  @Override
  public final void renderBefore(LineBuffer buffer) {
    QViewSettings view = (QViewSettings) owner;
    if (SliderHtmlBuilder.isKiActive(view, ownerIndex)) {
      SliderHtmlBuilder.writeRowsScript(buffer, question.getName(), "openq", null);
    }
  }

  @Override
  protected final void renderContent(LineBuffer buffer, boolean forPrint, boolean upDisabled,
      SurveyScriptCompiler compiler) {


    QViewSettings v = (QViewSettings) owner;

    renderTitleArea(buffer, v);

    // The title area is written in both modes, but the field itself only when showText is on.
    if (!showText)
      return;

    int cols = v.getTextAreaCols(ownerIndex);
    int rows = v.getTextAreaRows(ownerIndex);

    OpenQuestion oq = (OpenQuestion) this.question;

    String value = oq.getValueText();

    // One row gives an input carrying the value as an attribute; more rows give a textarea whose
    // body holds the escaped value.
    String taName = rows == 1 ? "input" : "textarea";
    String endTag = "</" + taName + ">";

    String textArea = "";
    if (rows == 1) {
      textArea += "type=\"text\" ";
      textArea += "size=\"" + Integer.toString(cols) + "\" ";

      // re-escape value:
      value = value.replaceAll("\"", "&quot;");

      textArea += "value=\"" + value + "\"";
    } else {
      textArea += "cols=\"" + Integer.toString(cols) + "\" ";
      textArea += "rows=\"" + Integer.toString(rows) + "\"";
    }

    String classAttr = QuestionnaireView.cssClassNames(CSSClass.QOPENFIELD);
    classAttr = "class=\"" + classAttr + "\" " + textArea;

    final String qn = question.getName();
    textArea =
        "<" + taName + " qvariable qtype=\"open\" varname=\"" + qn + "\" " + classAttr + " name=\"" + qn
            + "o\" maxlength='4096'>";

    // Only the textarea needs the value and closing tag appended after the opening tag.
    if (rows != 1) {
      textArea += escapeAttribute(value) + endTag;
    }

    buffer.addLine(textArea);
  }

  @Override
  public final void renderAfter(SurveyScriptCompiler compiler, LineBuffer buffer) {
    if (showText) {
      return;
    } 
    buffer.addLine("  <script type='text/javascript'>");


    String value = ((OpenQuestion) question).getValueText();
    value = escapeJsString(value);
    // The answer goes through escapeJsString before being placed between double quotes in the
    // assignment to the field of the form named test.
    String code = "document.test." + question.getName() + "o.value=" + '"' + value + '"' + ";";


    buffer.addLine("    " + wrapScript(code));
    buffer.addLine("  </script>");
  }



}
