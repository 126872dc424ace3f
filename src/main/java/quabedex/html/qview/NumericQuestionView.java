/*
 * Renders a numeric question as one text field per value label and reads those fields back. The
 * constructor creates one QuestionValue per label, which processInput fills with submitted text
 * and validation, and renderContent refreshes from the question's stored values. With showText
 * off, renderContent stops after that refresh and renderAfter sets each field by script. With it
 * on, renderContent builds the HTML rows and records the label indexes that renderBefore passes to
 * the slider script.
 */
package quabedex.html.qview;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import de.jalvivan.capi.CapiRequestHandler;
import quabedex.base.BuildConfig;
import quabedex.base.DataEntityMap;
import quabedex.base.Element2;
import quabedex.base.IndexedVariable3;
import quabedex.base.LineBuffer;
import quabedex.base.NumDatalistQuestion;
import quabedex.base.NumFormat;
import quabedex.base.NumericValue;
import quabedex.base.QuestionValue;
import quabedex.base.ScreenType;
import quabedex.base.SurveyScriptCompiler;
import quabedex.base.TemplateData;
import quabedex.base.ValueLabelGroup;
import quabedex.base.Variable;
import quabedex.base.misc.DataUtils;
import quabedex.html.qview.graphical.SliderHtmlBuilder;

public class NumericQuestionView extends QuestionView {

  /**
   * One QuestionValue per value label, keyed "<name>_<index>", looked up and cast by processInput
   * and renderContent.
   */
  private TemplateData inputs;
  /**
   * Label indexes of the input items drawn by the last renderContent, cleared at its start.
   */
  private LinkedList<Integer> numberIndexes = new LinkedList<Integer>();

  public NumericQuestionView(NumDatalistQuestion question, ScreenType type) {
    super(question, (QViewSettings) type);

    QViewSettings view = (QViewSettings) owner;
    final String qn = question.getName();

    inputs = new TemplateData();
    ValueLabelGroup group = ((NumDatalistQuestion) this.question).getLabels();
    // Without a label group no inputs exist; otherwise each label starts with a missing numeric
    // value.
    if (group != null) {
      for (IndexedVariable3 v : group.getValueLabels()) {
        QuestionValue value = new QuestionValue(qn + "_" + v.getIndex());
        value.setValue(NumericValue.missing());
        inputs.add(value);
      }
    }

    // Only the exact string "default" keeps the built-in behaviour without a delegate.
    String numClass = view.getNumQClass(view.getTypeIndex());

    // use default implementation
    if (numClass.equals("default")) {
      delegate = null;
    } else {
      // create instance from specified class name:
      delegate = CapiRequestHandler.createInstance(numClass);

    }


  }


  @Override
  protected final void processInput(DataEntityMap data, SurveyScriptCompiler compiler) {
    NumDatalistQuestion question = (NumDatalistQuestion) this.question;
    question.reset2();

    String qn = question.getName();

    LinkedList<Element2> elements =
        question.getLabels().collectItems(compiler.isIgnoreFilter(), question.getColumns());

    for (Element2 element : elements) {
      // Only elements of type 2 are read back, cast to IndexedVariable3; other types are skipped.
      if (element.getType() == 2) {
        IndexedVariable3 v = (IndexedVariable3) element;
        int number = v.getIndex();

        String key = qn + "_" + v.getIndex();
        // The field is the key plus "n", as written in renderContent, so question q5, label 3
        // reads q5_3n; a missing field counts as empty.
        String value = data.firstValue(key + "n");
        if (value == null) {
          value = "";
        }
        // Commas become dots before validation, so "3,5" is checked as "3.5".
        value = value.replaceAll(",", ".");

        QuestionValue qv = (QuestionValue) inputs.get(key);
        qv.setDisplay(value);

        question.validateAnswer(number, value, v.getNumFormat(), qv);


      }
    }

    bindVariables(data, question.getLabels());
  }

  @Override
  public void renderBefore(LineBuffer buffer) {
    QViewSettings view = (QViewSettings) owner;
    if (SliderHtmlBuilder.isKiActive(view, ownerIndex)) {
      SliderHtmlBuilder.writeRowsScript(buffer, question.getName(), "numq", numberIndexes);
    }

  }

  @Override
  public void renderAfter(SurveyScriptCompiler compiler, LineBuffer buffer) {
    // With showText on, renderContent already wrote the values as value attributes, so no script
    // is needed.
    if (showText) {
      return;
    }

    buffer.addLine("<script type='text/javascript'>");

    renderScripts(buffer);

    /*
     * call JS to set the formatted value of each named numeric input
     */

    NumDatalistQuestion nq = (NumDatalistQuestion) this.question;

    for (IndexedVariable3 v : nq.getLabels().getValueLabels()) {
      NumFormat format = v.getNumFormat();
      // A null formatted value emits no line; otherwise question q5, label 3 formatted as 12.5
      // yields $('input[name=q5_3n]').val('12.5');
      String formated = format.format2(nq.getValue(v.getIndex()));

      if (formated != null) {
        final String qn = question.getName();
        String code = "$('input[name=" + qn + "_" + v.getIndex() + "n" + "]').val('" + formated + "');";
        buffer.addLine(code);
      }
    }

    buffer.addLine("</script>");

  }

  @Override
  protected void renderContent(LineBuffer buffer, boolean forPrint, boolean upDisabled,
      SurveyScriptCompiler compiler) {


    final String qn = question.getName();
    final String type = "num";
    NumDatalistQuestion q = (NumDatalistQuestion) this.question;

    // -------------------------------------------------
    // update the input values of all value labels,
    // whether they are shown or not
    // ----------------------
    LinkedList<IndexedVariable3> items = q.getLabels().getValueLabels();

    for (IndexedVariable3 v : items) {
      int number = v.getIndex();
      String key = qn + "_" + v.getIndex();
      NumericValue nv = q.getValue(number);

      QuestionValue qv = (QuestionValue) inputs.get(key);
      qv.updateValue(nv, v.getNumFormat());
    }

    // -------------------------------------------------
    // collect the items to display
    // -------------------------------------------------

    List<Element2> plain = new LinkedList<Element2>();
    LinkedList<Element2> collected =
        q.getLabels().collectItems(compiler.isIgnoreFilter(), q.getColumns());

    for (Element2 element : collected) {
      if (element.getType() == 2) {
        plain.add(element);
      }
    }

    // Without showText the method ends after refreshing inputs, before any title or field HTML,
    // and renderAfter sets the values instead.
    if (!showText)
      return;

    // -------------------------------------------------
    // render questions in column structure
    // --------------------
    QViewSettings settings = (QViewSettings) owner;
    numberIndexes.clear();

    LineBuffer composedRows = new LineBuffer();

    renderTitleArea(buffer, settings);

    LineBuffer bgColors = settings.getGridBgColors(ownerIndex);
    if (bgColors != null) {
      bgColors.rewind();
    }

    boolean asTable = settings.isNumQTable(ownerIndex);
    int sz = settings.getOpenFieldSize(ownerIndex);
    int rows = settings.getLabelOpenRows(ownerIndex);
    int cols = settings.getLabelOpenCols(ownerIndex);
    String tableStart = "";
    String tableEnd = "";
    String cellStart = "";
    String cellEnd = "";
    int colSpan = 1;
    String labelStart = "";
    String labelTitleStart = "";
    String labelEnd = "";


    boolean useLabelSpan = settings.isLabelSpan(ownerIndex);
    if (useLabelSpan) {
      labelStart = "<span class=\"vltext\">";
      labelTitleStart = "<span class=\"tltext\">";

      labelEnd = "</span>";
    }

    // Table mode turns each piece into a td and gives appendRows a span of 3 for label, input and
    // trailing text; outside it all wrappers are empty.
    if (asTable) {
      tableStart = "<table class=numqtable border=0>";
      tableEnd = "</table>";
      cellStart = "<td>";
      cellEnd = "</td>";
      colSpan = 3;
    }



    QuestionRows rowSet = new QuestionRows(collected);
    // The column count pads text rows below so they match the width of input rows.
    int nc = rowSet.getColumnCount();



    Iterator<RowItem> iter = rowSet.iterator();



    while (iter.hasNext()) {

      // start new line:
      if (asTable && bgColors != null) {


        // A colour is taken before the break check, so breaks also advance the cycle; with colours
        // a and b, five rows get a, b, a, b, a.
        if (!bgColors.hasNext()) {
          bgColors.rewind();
        }
        String bgColor = " bgcolor=" + bgColors.next();
        cellStart = "<td" + bgColor + ">";
      }

      RowItem item = iter.next();

      if (item.isBreak()) {
        continue;
      }

      if (item.isText()) {

        String textRow = cellStart + labelTitleStart + ((TextItem) item).getText() + labelEnd + cellEnd;

        // With nc of 3, a text row gets its text cell followed by two empty cells.
        for (int c = 1; c < nc; c++) {
          textRow += cellStart + cellEnd; // append dummy cells...
        }

        composedRows.addLine(textRow);

        continue;
      }

      InputItem u = (InputItem) item;
      numberIndexes.add(u.getNumber());
      String label = u.getLabel(); // value label
      String value = u.getInputText(); // before/after number

      // An @open marker in the label or trailing text becomes a field holding the stored open
      // answer, or empty if the compiler has no such variable.
      if (u.isOpen()) {
        String openqKey = q.getOpenKey(u.getNumber());
        Variable ov = compiler.getVariable(openqKey);
        String openVal = "";
        if (ov != null) {
          openVal = ov.toIntegerString();
        }

        label = applyOpenField(label, u.getNumber(), sz, rows, cols, openVal, labelStart, labelEnd);
        value = applyOpenField(value, u.getNumber(), sz, rows, cols, openVal, labelStart, labelEnd);


      }


      String elementRow = "";

      String textDiv = "";
      // A row without a label gets no leading cell but an empty cell after the trailing text,
      // keeping the same cell count.
      if (u.hasLabel()) {
        textDiv = cellStart + labelStart + label + labelEnd + cellEnd;
      }

      elementRow += textDiv;

      /*
       * <input name="tf_6" type="text" class="numinput" size=6
       * value=". .">
       */
      String varName = qn + "_" + u.getNumber();
      String varPath = qn + "." + u.getNumber();

      String input = "";
      NumFormat numFormat = u.getQuestion();

      String name = varName + "n"; // n for 'numeric input'
      QuestionValue qv = (QuestionValue) inputs.get(varName);


      String clsAttr = "numinput";
      if (!qv.valid) {
        clsAttr += " numerror";
      }


      String inputValueType = "text";

      // On Android, formats without decimals get an HTML number field; formats with decimals stay
      // text fields.
      if (BuildConfig.isAndroid()) {
        boolean intNumAllowed = !numFormat.hasDecimals();
        if (intNumAllowed) {
          inputValueType = "number";
        }
      }


      input =
          "<input qvariable qtype=\"" + type + "\" varname=\"" + varPath + "\" type=\"" + inputValueType
              + "\" class=\"" + clsAttr + "\" size=" + (numFormat.getWidth() + 5) + " name=" + name;
      String displayValue = qv.formatValue(numFormat);

      if (!DataUtils.isAnyEmpty(displayValue)) {
        input += " " + "value=" + displayValue;
      }

      input += " " + ">";

      String cells = cellStart + input + cellEnd;

      cells += cellStart + labelStart + value + labelEnd + cellEnd;

      if (!u.hasLabel()) {
        cells += cellStart + cellEnd; // append dummy cell...
      }

      elementRow += cells;

      composedRows.addLine(elementRow);
    }

    // append the rows:
    int maxRows = settings.getMaxLabelsPerCol(ownerIndex);
    // The table tags are empty strings outside table mode, and appendRows gets the per-column
    // label limit and the span chosen above.
    buffer.addLine(tableStart);
    QuestionnaireView.appendRows(buffer, maxRows, composedRows, "numqrow", collected, colSpan);
    buffer.addLine(tableEnd);
  }


  private String applyOpenField(String txt, int number, int sz, int rows, int cols, String openVal,
      String labelStart, String labelEnd) {
    final String qtype = "open";
    String buff = txt;
    int idx = txt.indexOf("@open");
    if (idx >= 0) {
      String openqKey = ((NumDatalistQuestion) question).getOpenKey(number);

      if (rows == 1) {
        // The one-line input carries the value in a quoted attribute with double quotes turned
        // into &quot;, while the textarea body uses escapeAttribute.
        buff =
            txt.substring(0, idx) + labelEnd + "<input type=\"text\" qvariable qtype=\"" + qtype
                + "\" varname=\"" + openqKey + "\" label=\"" + number + "\" name=\"" + openqKey
                + "\" size=\"" + sz + "\" value=\"" + openVal.replaceAll("\"", "&quot;") + "\">" + labelStart
                + txt.substring(idx + 5);
      } else {
        buff =
            String.format(
                "%s%s<textarea qvariable qtype=\"open\" varname=\"%s\" label=\"%d\" name=\"%s\" rows=\"%d\" cols=\"%d\">%s</textarea>%s%s",
                txt.substring(0, idx), labelEnd, openqKey, number, openqKey, rows, cols, escapeAttribute(openVal),
                labelStart, txt.substring(idx + 5));
      }

    }

    return buff;
  }

  public final TemplateData getInputs() {
    return inputs;
  }

}
