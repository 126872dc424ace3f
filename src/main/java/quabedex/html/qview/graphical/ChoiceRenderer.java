/*
 * Renders a single-choice question as HTML and reads its submitted answer back. renderContent
 * reads the question's screen settings into fields, builds a SingleChoiceHelper around four image
 * maps, and writes a button table, a two-row table or a drop-down list. renderBefore and
 * renderAfter reuse those fields and that helper, so they depend on renderContent having run first
 * for the same question. Every layout submits the chosen index in a field named after the question
 * plus "s", which processInput parses into the question's answer.
 */
package quabedex.html.qview.graphical;

import static quabedex.html.qview.HTMLTools.CSSClass.QBUTTONCELL;
import static quabedex.html.qview.HTMLTools.CSSClass.QLABELTEXTCELL;
import static quabedex.html.qview.HTMLTools.CSSClass.QOPENCELL;
import static quabedex.html.qview.HTMLTools.CSSClass.QSELECT;
import static quabedex.html.qview.HTMLTools.CSSClass.QTABLE;
import static quabedex.html.qview.HTMLTools.CSSClass.QTEXTLABELCELL;
import static quabedex.html.qview.HTMLTools.CSSClass.QVLABELCELL;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import quabedex.base.Variable;
import quabedex.base.AesDecryptAction;
import quabedex.base.SurveyScriptCompiler;
import quabedex.base.Element2;
import quabedex.base.DataEntityMap;
import quabedex.base.ScreenType;
import quabedex.base.TableCell;
import quabedex.base.SingleQuestion2;
import quabedex.base.LineBuffer;
import quabedex.base.NumericValue;
import quabedex.base.IndexedVariable3;
import quabedex.base.misc.DataUtils;
import quabedex.html.qview.QuestionnaireView;
import quabedex.html.qview.QuestionView;
import quabedex.html.qview.QViewSettings;
import quabedex.html.qview.graphical.HTMLGDefault.HTMLGProperties;

public final class ChoiceRenderer extends QuestionView {
	private QViewSettings questionProps;
	private int variableId;
	/**
	 * When false, renderContent writes no table or select markup, and renderAfter writes its own
	 * script block instead.
	 */
	private boolean tableMode;
	/**
	 * Chosen in renderContent: 1 is the button table, 2 the two-row table, 3 the drop-down list;
	 * any other value writes only the hidden input.
	 */
	private int layoutType;
	private SingleChoiceHelper widgetWriter;
	/**
	 * These four maps are filled by SliderHtmlBuilder.fillMaps in renderContent and handed to
	 * widgetWriter, which uses them for the button images.
	 */
	private HashMap<Integer, String> uncheckedImages = new HashMap<Integer, String>();
	private HashMap<Integer, String> checkedImages = new HashMap<Integer, String>();
	private HashMap<Integer, String> inactiveImages = new HashMap<Integer, String>();
	private HashMap<Integer, String> previewImages = new HashMap<Integer, String>();
	/**
	 * Defaults to the question height and is replaced by the MINNUMANSWERS property when that is
	 * set.
	 */
	private int minAnswers;
	private int columnCount;

	public ChoiceRenderer(SingleQuestion2 q, ScreenType s) {
		super(q, (QViewSettings) s);
	}

	@Override
	protected final void processInput(DataEntityMap source, SurveyScriptCompiler surveyScript) {
		SingleQuestion2 singleQ = (SingleQuestion2) question;
		// Values are cleared first, so an empty submission leaves the question unanswered instead
		// of keeping an earlier answer.
		singleQ.resetValues();
		bindVariables(source, singleQ.getLabels());
		// The "s" suffix matches the hidden input and the select name written by renderContent.
		String indexString = source.firstValue(question.getName() + "s");
		// An absent or empty field ends here with no answer set.
		if (DataUtils.isAnyEmpty(indexString)) return;
		double index = AesDecryptAction.parseDoubleValue(indexString);
		singleQ.setAnswer(new NumericValue(index));
	}

	@Override
	public final void renderBefore(LineBuffer HtmlCode) {
		// questionProps, variableId, layoutType and widgetWriter are assigned only in
		// renderContent, so this must run after it.
		if (SliderHtmlBuilder.isKiActive(questionProps, variableId))
			SliderHtmlBuilder.writeRowsScript(HtmlCode, question.getName(), "gsingleq", null);
		// layout 3 is the drop-down list, which needs no button scripts
		if (layoutType != 3)
			widgetWriter.writeInitScript(HtmlCode);
	}

	@Override
	protected final void renderContent(LineBuffer htmlCode, boolean hasKeyboard, boolean exportMode,
			SurveyScriptCompiler surveyScript) {
		SingleQuestion2 singleQ = (SingleQuestion2) this.question;
		final String qname = singleQ.getName();
		final String idPrefix = "id_" + qname;
		String mediaPath = String.format("./media/%s/", surveyScript.environment.getName());

		LinkedList extraLabels = singleQ.getLabels().getValueLabels();
		LinkedList<Element2> labelList = singleQ.getLabels().collectItems(surveyScript.isIgnoreFilter(), singleQ.getColumns());

		NumericValue currentValue = surveyScript.getVariable(question.getName()).getValue();
		boolean hasMulti = false;
		int maxIndex = 0;
		// This pre-pass finds whether any element has an open text field and the largest index,
		// before any cell is built.
		for (Element2 currElem : labelList) {
			if (currElem.isOpen()) hasMulti = true;
			// type 2: indexed answer, type 3: text label
			if (currElem.getType() == 2) {
				IndexedVariable3 indexedVar = (IndexedVariable3) currElem;
				int index = indexedVar.getIndex();
				if (index > maxIndex) maxIndex = index;
			}
		}
		// The digit count pads every shown index to the same width, e.g. a maximum of 12 gives 2
		// digits, so 5 is printed as "05"; with no indexed elements it stays 1.
		int minimumIndexDigits = String.valueOf(maxIndex).length();

		questionProps = (QViewSettings) question.getScreenType();
		variableId = question.getTypeIndex();
		layoutType = questionProps.getSingleQFormat(variableId);
		tableMode = questionProps.isInputEnabled(variableId);
		// Keyboard entry forces indices to be shown, since the respondent needs them to type an
		// answer.
		boolean showIndex = questionProps.isShowSingleQValues(variableId) || surveyScript.isKeyboardEnabled();
		int openSize = questionProps.getOpenFieldSize(variableId);
		int openRows = questionProps.getLabelOpenRows(variableId);
		int openCols = questionProps.getLabelOpenCols(variableId);
		String extraText = question.getJsHandlerText();
		columnCount = questionProps.getCssLayoutValue(variableId);

		minAnswers = singleQ.getHeight();
		String minNum = questionProps.getProperty(SliderHtmlBuilder.propertyName(HTMLGProperties.MINNUMANSWERS), variableId);
		// A non-numeric property value makes Integer.parseInt throw NumberFormatException.
		if (minNum != null) minAnswers = Integer.parseInt(minNum);

		String eventName = questionProps.getProperty(SliderHtmlBuilder.propertyName(HTMLGProperties.MOUSEEVENT), variableId);

		SliderHtmlBuilder.fillMaps(extraLabels,
				questionProps.getProperty(SliderHtmlBuilder.propertyName(HTMLGProperties.BUTTON_UNCHECKED), variableId),
				questionProps.getProperty(SliderHtmlBuilder.propertyName(HTMLGProperties.BUTTON_CHECKED), variableId),
				questionProps.getProperty(SliderHtmlBuilder.propertyName(HTMLGProperties.BUTTON_INACTIVE), variableId),
				questionProps.getProperty(SliderHtmlBuilder.propertyName(HTMLGProperties.BUTTON_PREVIEW), variableId),
				uncheckedImages, checkedImages, inactiveImages, previewImages);

		widgetWriter = new SingleChoiceHelper(this.question.getName(), "s", mediaPath, checkedImages, uncheckedImages, inactiveImages,
				previewImages, minAnswers);
		widgetWriter.setMouseEvent(eventName);
		widgetWriter.setAutoSubmit(questionProps.isSingleQAutoSubmit(variableId), singleQ.getWidth());
		widgetWriter.setRowClassCount(columnCount);
		widgetWriter.setMultiSelect(questionProps.isJavaScriptAutoOpenLabel(variableId));
		if (extraText != null) widgetWriter.setEventHandler(extraText);
		// The drop-down submits through its own select element, so only the button layouts get the
		// hidden input holding the current value.
		if (layoutType != 3) htmlCode.addLine(widgetWriter.hiddenInputHtml(currentValue));

		LineBuffer cellBuffer = new LineBuffer();

		Iterator<Element2> cellIterator = labelList.iterator();
		// layout 1: button table
		if (layoutType == 1) {
			// rowspan counts the cells each element produces: label and button, plus an open cell
			// if any element has one, plus an index cell when shown; with open fields and indices
			// it becomes 4.
			int rowspan = hasMulti ? 3 : 2;
			if (showIndex) rowspan++;
			while (cellIterator.hasNext()) {
				Element2 currElem = cellIterator.next();
				// When any element is open, a plain label spans 2 columns so its row is as wide as
				// an open element's label plus its open cell.
				int currColspan = hasMulti ? 2 : 1;
				String cellCode = null;

				if (currElem.getType() == 2) {
					IndexedVariable3 currButton = (IndexedVariable3) currElem;
					final int index = currButton.getIndex();
					final String inputName = idPrefix + index;
					final String buttonInputName = idPrefix + "_bi" + index;
					// Registering each button with the helper, including whether it matches the
					// current value, happens even when tableMode suppresses the table.
					widgetWriter.addLabel(buttonInputName, index, currentValue.equalsValue(index));
					String imageCode = QuestionnaireView.imageTag(buttonInputName);
					String imageLabel = currButton.getText();
					String textLabel = "";

					if (currButton.isOpen()) {
						textLabel = QuestionnaireView.createOpenInput(surveyScript, singleQ.getOpenKey(index), openSize, openRows,
								openCols);
						// The open input takes the second column, so this label is narrowed to
						// one.
						currColspan = 1;
					}
					String currCode = showIndex ? ("\n  " + QuestionnaireView.buildCell(null, inputName, 1, 1,
							String.format("%0" + minimumIndexDigits + "d", index), QVLABELCELL) + "\n") : "\n";
					Map<String, String> attributes = new HashMap<String, String>();
					attributes.put("name", inputName);
					attributes.put("value", String.valueOf(index));

					currCode += "  "
							+ QuestionnaireView.buildCellWithAttributes(attributes, imageCode, qname, QBUTTONCELL) + "\n";

					currCode += "  " + QuestionnaireView.buildCell(null, inputName, currColspan, 1, imageLabel, QLABELTEXTCELL)
							+ "\n";
					if (textLabel.length() > 0)
						currCode += "  " + QuestionnaireView.buildCell(null, inputName, 1, 1, textLabel, QOPENCELL) + '\n';
					cellCode = currCode;
				} else {
					if (currElem.getType() == 3) {
						TableCell tableLabel = (TableCell) currElem;
						String tlabel = tableLabel.getText();
						String currCode = showIndex ? ("\n  " + QuestionnaireView.buildCell(null, null, 1, 1, "&nbsp;", QTEXTLABELCELL) + "\n")
								: "\n";
						// A text label spans the button column as well, hence one more than
						// currColspan; the blank cell above fills the index column.
						currCode += "  " + QuestionnaireView.buildCell(null, null, currColspan + 1, 1, tlabel, QTEXTLABELCELL) + "\n";
						cellCode = currCode;
					}
					// other element types draw nothing
				}
				if (cellCode != null) cellBuffer.addLine(cellCode);
			}
			int maxRowSize = questionProps.getMaxLabelsPerCol(variableId);
			String classicTrClass = questionProps.getSingleMultiTrClass(variableId);
			if (tableMode) {
				super.renderTitleArea(htmlCode, questionProps);
				htmlCode.addLine("<table class=\"" + QuestionnaireView.cssClassNames(QTABLE) + "\">\n");
				// appendRows arranges the per-element cell blocks into table rows, at most
				// maxRowSize per column, using the shared rowspan.
				QuestionnaireView.appendRows(htmlCode, maxRowSize, cellBuffer, classicTrClass, labelList, rowspan);
				htmlCode.addLine("</table>\n");
			}
			return;
		} else if (layoutType == 2) { // two-row table
			boolean indexAbove = questionProps.isSingleQTableLabelsFirst(variableId);
			String firstRow = "<tr>\n"; // row with labels
			String secondRow = "<tr>\n"; // row with buttons and indices
			while (cellIterator.hasNext()) {
				// Each label in the first row spans the cells beneath it: the index cell and
				// button when indices show, plus one for an open field, e.g. index, button and
				// open input give 3.
				int currColspan = showIndex ? 2 : 1;
				Element2 currElem = cellIterator.next();
				if (currElem.getType() == 2) {
					IndexedVariable3 currButton = (IndexedVariable3) currElem;
					final int index = currButton.getIndex();
					final String inputName = idPrefix + index;
					final String buttonInputName = idPrefix + "_bi" + index;
					widgetWriter.addLabel(buttonInputName, index, currentValue.equalsValue(index));
					String imageCode = QuestionnaireView.imageTag(buttonInputName);
					String imageLabel = currButton.getText();
					String textLabel = "";
					if (currButton.isOpen()) {
						currColspan++;
						textLabel = QuestionnaireView.createOpenInput(surveyScript, singleQ.getOpenKey(index), openSize, openRows,
								openCols);
					}
					firstRow += "  " + QuestionnaireView.buildCell(null, inputName, currColspan, 1, imageLabel, QLABELTEXTCELL)
							+ "\n";
					// Appending to secondRow through currCode keeps the index cell before the
					// button cell for each element.
					String currCode = showIndex ? secondRow + ("  " + QuestionnaireView.buildCell(null, inputName, 1, 1,
							String.format("%0" + minimumIndexDigits + "d", index), QVLABELCELL) + "\n")
							: secondRow;
					Map<String, String> attributes = new HashMap<String, String>();
					attributes.put("name", inputName);
					attributes.put("value", String.valueOf(index));

					currCode += "  "
							+ QuestionnaireView.buildCellWithAttributes(attributes, imageCode, qname, QBUTTONCELL) + '\n';
					if (textLabel.length() > 0)
						currCode += "  " + QuestionnaireView.buildCell(null, inputName, 1, 1, textLabel, QOPENCELL) + '\n';
					secondRow = currCode;
				} else {
					if (currElem.getType() == 3) {
						TableCell tableLabel = (TableCell) currElem;
						String tlabel = tableLabel.getText();
						firstRow += "  " + QuestionnaireView.buildCell(null, null, 1, 1, tlabel, QTEXTLABELCELL) + "\n";
						// The blank cell keeps the second row aligned under the text label.
						secondRow += "  " + QuestionnaireView.buildCell(null, null, 1, 1, "&nbsp;", QTEXTLABELCELL) + "\n";
					}
					// other element types draw nothing
				}
			}
			firstRow += "</tr>\n";
			secondRow += "</tr>\n";
			// When isSingleQTableLabelsFirst is true the label row comes first, otherwise the
			// button row is placed above it.
			String code = indexAbove ? (firstRow + secondRow) : (secondRow + firstRow);
			if (tableMode) {
				super.renderTitleArea(htmlCode, questionProps);
				htmlCode.addLine("<table class=\"" + QuestionnaireView.cssClassNames(QTABLE) + "\">\n");
				htmlCode.addLine(code);
				htmlCode.addLine("</table>\n");
			}
			return;
		} else if (layoutType == 3) { // drop-down list
			if (tableMode) {
				super.renderTitleArea(htmlCode, questionProps);
				// The name qname + "s" is the field processInput reads back.
				htmlCode.addLine(String.format("<select qvariable qtype=\"single\" varname=\"%s\" name=\"%ss\" class=\"%s\">", qname,
						qname, QuestionnaireView.cssClassNames(QSELECT)));
				while (cellIterator.hasNext()) {
					Element2 currElem = cellIterator.next();
					// Only indexed elements become options; text labels and other elements are
					// left out of the list.
					if (currElem.getType() == 2) {
						IndexedVariable3 currButton = (IndexedVariable3) currElem;
						String content = "";
						// With showIndex, an option reads like "(3) label".
						if (showIndex) content += '(' + String.valueOf(currButton.getIndex()) + ")" + ' ';
						content += currButton.getLabel2();
						String selection = "";
						if (currentValue.equalsValue(currButton.getIndex())) selection = " selected";
						htmlCode.addLine("  <option value=\"" + currButton.getIndex() + "\"" + selection + ">" + content + "</option>");
					}
				}
				htmlCode.addLine("</select>");
			}
			return;
		}
	}

	@Override
	public final void renderAfter(SurveyScriptCompiler surveyScript, LineBuffer htmlCode) {
		// Button layouts need the click script from the helper, which now knows every label added
		// in renderContent.
		if (layoutType != 3) widgetWriter.writeClickScript(htmlCode);
		if (!tableMode) {
			String fieldName = question.getName();
			htmlCode.addLine("<script type='text/javascript'>");
			Variable var = surveyScript.getVariable(fieldName);
			if (var != null) {
				renderScripts(htmlCode);
				if (layoutType == 3) {
					// For the drop-down, the stored value is written into the form field by
					// script, since no select with a preselected option was written in this mode.
					final NumericValue setValue = var.getValue();
					if (setValue.isSet())
						htmlCode.addLine(wrapScript(String.format("document.test[\"%s\"].value = %d;", fieldName + "s", (int) setValue.value)));
				}
			}
			htmlCode.addLine("</script>");
		}
	}
}
