package quabedex.html.qview;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import quabedex.base.AbstractQuestion;
import quabedex.base.AssertionResult;
import quabedex.base.BaseText;
import quabedex.base.DataEntityMap;
import quabedex.base.LineBuffer;
import quabedex.base.MessageReporter;
import quabedex.base.NamedExpression;
import quabedex.base.QScreen;
import quabedex.base.Screen2;
import quabedex.base.ScreenBlock;
import quabedex.base.ScreenType;
import quabedex.base.Style;
import quabedex.base.SurveyScriptCompiler;
import quabedex.base.enums.CONTAINER;
import quabedex.base.enums.SCREENRENDERREASON;
import quabedex.base.json.export.ElementList;
import quabedex.base.json.reporting.JQuestion;
import quabedex.base.tokenizer.Token;
import quabedex.html.qview.HTMLTools.CSSClass;

/**
 * organizes any screen compound rows
 */
public abstract class TableContainerView extends BaseContainerView {

  protected Screen2 renderer;

  public TableContainerView(Token[] list, Map<String, AbstractQuestion> refs, ScreenType type,
      QScreen parent, MessageReporter reporter, ElementList jReporting, CONTAINER purpose) {
    super(type);
    this.renderer = new Screen2(list, refs, type, parent, reporter, jReporting, purpose);
  }


  // *************************************************************************************************
  // D e l e g a t e t o n a m e d e l e m e n t s *
  // *************************************************************************************************
  @Override
  public final void resetRows() {
    renderer.resetRows();
  }

  @Override
  public final void exportQuestions(List<JQuestion> output) {
    renderer.exportQuestions(output);
  }

  @Override
  public final void addNames(Set<String> names) {
    renderer.addNames(names);
  }

  @Override
  public final void addStyles(Map<String, Style> styles) {
    renderer.addStyles(styles);
  }

  @Override
  public final boolean isAnswered() {
    return renderer.hasUnanswered();
  }

  @Override
  public final String describeOrder() {
    return renderer.describeOrder();
  }

  @Override
  public final void restoreOrder(String id, SurveyScriptCompiler compiler) {
    renderer.restoreOrder(id, compiler);
  }

  @Override
  public final String getSortOrder() {
    return renderer.getSortOrder();
  }

  @Override
  public final void setSortOrder(String id) {
    renderer.setSortOrder(id);
  }

  @Override
  public final void setSortId(String id) {
    renderer.setSortId(id);
  }

  @Override
  public final void shuffleRows() {
    renderer.shuffleRows();
  }

  @Override
  public final void refreshVisibleRows() {
    for (ScreenBlock block : renderer.getRows()) {
      BaseContainerView row = (BaseContainerView) block;
      if (row.isVisible()) {
        row.refreshVisibleRows();
      }
    }
  }

  @Override
  public final void addLabels(LinkedList<NamedExpression> variables) {
    for (ScreenBlock block : renderer.getRows()) {
      BaseContainerView row = (BaseContainerView) block;
      row.addLabels(variables);
    }
  }

  @Override
  public final void renderPrefix(SurveyScriptCompiler compiler, LineBuffer buffer) {
    for (ScreenBlock block : renderer.getDisplayRows(true)) {
      BaseContainerView el = (BaseContainerView) block;
      el.renderPrefix(compiler, buffer);
    }
  }

  @Override
  public final void renderFooter(SurveyScriptCompiler compiler, LineBuffer buffer) {
    for (ScreenBlock block : renderer.getDisplayRows(true)) {
      BaseContainerView el = (BaseContainerView) block;
      el.renderFooter(compiler, buffer);
    }
  }

  public abstract int[] measure();

  public abstract int[] layoutCells(LinkedHashMap<Integer, LinkedList<RenderState>> matrix, int startRow,
      final int[] dim, boolean last);

  @Override
  public final void renderBody(LineBuffer buffer, AssertionResult assertions, boolean forPrint,
      SurveyScriptCompiler compiler) {
    LinkedHashMap<Integer, LinkedList<RenderState>> matrix =
        new LinkedHashMap<Integer, LinkedList<RenderState>>();
    layoutCells(matrix, 0, measure(), false);
    int maxColumn = 0;
    for (Integer key : matrix.keySet()) {
      if (key != null && key > maxColumn) {
        maxColumn = key;
      }
    }
    String cls = QuestionnaireView.cssClassNames(CSSClass.QSCREEN);
    buffer.saveFile(String.format("  <table class=\"%s\">", cls));
    int rowNo = 0, colNo;
    for (int row = 0; row <= maxColumn; row++) {
      LinkedList<RenderState> current = matrix.get(row);
      rowNo++;
      colNo = 0;
      cls = QuestionnaireView.cssClassNames(CSSClass.QSCREENROW, CSSClass.QSCREENROW);
      buffer.saveFile(String.format("    <tr class=\"%s-%d\">", cls, rowNo));
      for (RenderState state : current) {
        colNo++;
        String rspan = state.getRows() > 1 ? " rowspan=\"" + state.getRows() + "\"" : "";
        String cspan = state.getColumns() > 1 ? " colspan=\"" + state.getColumns() + "\"" : "";
        cls = QuestionnaireView.cssClassNames(CSSClass.QSCREENCELL, CSSClass.QSCREENCELL);
        buffer.saveFile(String.format("      <td class=\"%s-%d-%d\"%s%s>", cls, rowNo, colNo, rspan, cspan));
        if (state.getView().isVisible() || compiler.isIgnoreFilter()) {
          state.getView().renderBody(buffer, assertions, forPrint, compiler);
        }
        buffer.saveFile("      </td>");
      }
      buffer.saveFile("    </tr>");
    }
    buffer.saveFile("  </table>");
  }

  // *************************************************************************************************

  @Override
  public final void renderTo(AssertionResult result, int maxpage) {
    renderer.renderTo(result, maxpage);
  }

  @Override
  public final void resolveSortFile(SurveyScriptCompiler compiler) {
    renderer.resolveSortFile(compiler);
  }

  @Override
  public final void addElements(List<AbstractQuestion> list) {
    renderer.addElements(list);
  }

  @Override
  public final void renderAll(SCREENRENDERREASON purpose) {
    renderer.renderAll(purpose);
  }

  // ----------------------------------------------------------------------------------------
  // Getters for text elements
  // ----------------------------------------------------------------------------------------
  @Override
  public final BaseText getFirstD() {
    return renderer.getFirstD();
  }

  @Override
  public final BaseText getFirstE() {
    return renderer.getFirstE();
  }

  @Override
  public final BaseText getFirstF() {
    return renderer.getFirstF();
  }

  @Override
  public final BaseText getFirstG() {
    return renderer.getFirstG();
  }

  @Override
  public final BaseText getFirstH() {
    return renderer.getFirstH();
  }

  // *************************************************************************************************
  // D e l e g a t e t o a c t i v e (d i s p l a y e d) e l e m e n t s *
  // *************************************************************************************************

  @Override
  public final void prepareAll(DataEntityMap data, SurveyScriptCompiler compiler) {
    renderer.prepareAll(data, compiler, false);
  }


  @Override
  public final void prepareAll(DataEntityMap data, SurveyScriptCompiler compiler, boolean isFinalCall) {
    renderer.prepareAll(data, compiler, isFinalCall);
  }

  @Override
  public final void resetAll() {
    renderer.resetAll();
  }

  @Override
  public final void refreshAll() {
    renderer.refreshAll();
  }

}
