/*
 * Screen block that holds its rows in a Screen2 and forwards most lifecycle calls to it, from data
 * loading and sorting to the text getters. Subclasses decide the geometry: measure gives a width
 * and height in cells, and layoutCells places question cells into a row-keyed matrix. renderBody
 * then writes that matrix as an HTML table with rowspan and colspan. The progress-bar values are
 * static, so all instances share one total and one position.
 */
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

  /**
   * width of the progress bar
   */
  private static int progressTotal;

  /**
   * screen counter of the last loaded screen
   */
  private static int progressPosition;

  /**
   * Built once in the constructor from the token list and references; the delegating methods and
   * the subclasses' layout code read rows from it.
   */
  protected Screen2 renderer;

  public TableContainerView(Token[] list, Map<String, AbstractQuestion> refs, ScreenType type,
      QScreen parent, MessageReporter reporter, ElementList jReporting, CONTAINER purpose) {
    super(type);
    this.renderer = new Screen2(list, refs, type, parent, reporter, jReporting, purpose);
  }


  /**
   * Static setters, so a value set here is seen by every container and by getProgressFactor.
   */
  public static void setProgressTotal(int width) {
    progressTotal = width;
  }

  public static void setProgressPosition(int position) {
    progressPosition = position;
  }

  /**
   * @return width of the progress bar per screen counted up to the last loaded screen
   */
  public static double getProgressFactor() {
    // A non-positive position returns 0 and avoids dividing by zero; a total of 300 and position 4
    // give 75.0.
    if (progressPosition <= 0) {
      return 0;
    }
    return (double) progressTotal / progressPosition;
  }

  // *************************************************************************************************
  // D e l e g a t e t o n a m e d e l e m e n t s *
  // *************************************************************************************************
  @Override
  public final void clearValues() {
    renderer.resetRows();
  }

  @Override
  public final void report(List<JQuestion> output) {
    renderer.exportQuestions(output);
  }

  @Override
  public final void collectNames(Set<String> names) {
    renderer.addNames(names);
  }

  @Override
  public final void applyStyles(Map<String, Style> styles) {
    renderer.addStyles(styles);
  }

  @Override
  public final boolean isVisible() {
    // Visibility follows whether the renderer still has unanswered rows.
    return renderer.hasUnanswered();
  }

  @Override
  public final String getTypeReport() {
    return renderer.describeOrder();
  }

  @Override
  public final void applyText(String id, SurveyScriptCompiler compiler) {
    // The id and compiler go to restoreOrder on the renderer.
    renderer.restoreOrder(id, compiler);
  }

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

  public final void shuffleRows() {
    renderer.shuffleRows();
  }

  @Override
  public final void onContinue() {
    // Only rows that report themselves visible get onContinue; each row is cast to
    // BaseContainerView, so rows must be of that type.
    for (ScreenBlock block : renderer.getRows()) {
      BaseContainerView row = (BaseContainerView) block;
      if (row.isVisible()) {
        row.onContinue();
      }
    }
  }

  @Override
  public final void setQuestionReferences(LinkedList<NamedExpression> variables) {
    // Unlike onContinue, references go to every row regardless of visibility.
    for (ScreenBlock block : renderer.getRows()) {
      BaseContainerView row = (BaseContainerView) block;
      row.setQuestionReferences(variables);
    }
  }

  @Override
  public final void renderPrefix(SurveyScriptCompiler compiler, LineBuffer buffer) {
    // Prefix output comes only from the rows returned by getDisplayRows(true), in list order; the
    // footer works the same way.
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

  /**
   * Returns {width, height} in table cells for this container's display rows.
   */
  public abstract int[] measure();

  /**
   * Adds cells to matrix from startRow within dim and returns {width, rows used}; last marks the
   * final child of a parent, which may then take the parent's size.
   */
  public abstract int[] layoutCells(LinkedHashMap<Integer, LinkedList<RenderState>> matrix, int startRow,
      final int[] dim, boolean last);

  @Override
  public final void renderBody(LineBuffer buffer, AssertionResult assertions, boolean forPrint,
      SurveyScriptCompiler compiler) {
    LinkedHashMap<Integer, LinkedList<RenderState>> matrix =
        new LinkedHashMap<Integer, LinkedList<RenderState>>();
    // Layout starts at row 0 with this container's own measured size; the returned size is not
    // needed because the matrix keys carry the rows.
    layoutCells(matrix, 0, measure(), false);
    // maxColumn ends up holding the highest row key, which bounds the row loop below.
    int maxColumn = 0;
    for (Integer key : matrix.keySet()) {
      if (key != null && key > maxColumn) {
        maxColumn = key;
      }
    }
    String cls = QuestionnaireView.cssClassNames(CSSClass.QSCREEN);
    buffer.addLine(String.format("  <table class=\"%s\">", cls));
    int rowNo = 0, colNo;
    for (int row = 0; row <= maxColumn; row++) {
      LinkedList<RenderState> current = matrix.get(row);
      // Row and cell numbers in the CSS classes are 1-based, so the first cell of the second row
      // gets the suffix -2-1.
      rowNo++;
      colNo = 0;
      cls = QuestionnaireView.cssClassNames(CSSClass.QSCREENROW, CSSClass.QSCREENROW);
      buffer.addLine(String.format("    <tr class=\"%s-%d\">", cls, rowNo));
      for (RenderState state : current) {
        colNo++;
        // Span attributes are written only for spans above 1, since 1 is the HTML default.
        String rspan = state.getRows() > 1 ? " rowspan=\"" + state.getRows() + "\"" : "";
        String cspan = state.getColumns() > 1 ? " colspan=\"" + state.getColumns() + "\"" : "";
        cls = QuestionnaireView.cssClassNames(CSSClass.QSCREENCELL, CSSClass.QSCREENCELL);
        buffer.addLine(String.format("      <td class=\"%s-%d-%d\"%s%s>", cls, rowNo, colNo, rspan, cspan));
        // The cell is always emitted so the grid keeps its shape; its content is drawn only for
        // visible views or when the compiler ignores filters.
        if (state.getView().isVisible() || compiler.isIgnoreFilter()) {
          state.getView().renderBody(buffer, assertions, forPrint, compiler);
        }
        buffer.addLine("      </td>");
      }
      buffer.addLine("    </tr>");
    }
    buffer.addLine("  </table>");
  }

  // *************************************************************************************************

  @Override
  public final void applyAssertions(AssertionResult result, int maxpage) {
    renderer.renderTo(result, maxpage);
  }

  @Override
  public final void initialize(SurveyScriptCompiler compiler) {
    renderer.resolveSortFile(compiler);
  }

  @Override
  public final void collectQuestions(List<AbstractQuestion> list) {
    renderer.addElements(list);
  }

  @Override
  public final void prepareRender(SCREENRENDERREASON purpose) {
    renderer.renderAll(purpose);
  }

  // ----------------------------------------------------------------------------------------
  // Getters for text elements
  // ----------------------------------------------------------------------------------------
  @Override
  public final BaseText getQuestionText() {
    // The five text getters map in order to the renderer's first through fifth values: question
    // text, pre-help, post-help, pre- and post-interviewer help.
    return renderer.getFirstValue();
  }

  @Override
  public final BaseText getPreHelpText() {
    return renderer.getSecondValue();
  }

  @Override
  public final BaseText getPostHelpText() {
    return renderer.getThirdValue();
  }

  @Override
  public final BaseText getPreInterviewerHelpText() {
    return renderer.getFourthValue();
  }

  @Override
  public final BaseText getPostInterviewerHelpText() {
    return renderer.getFifthValue();
  }

  // *************************************************************************************************
  // D e l e g a t e t o a c t i v e (d i s p l a y e d) e l e m e n t s *
  // *************************************************************************************************

  @Override
  public final void applyData(DataEntityMap data, SurveyScriptCompiler compiler) {
    // Loading stored data passes false as the final-call flag, while applyInputData forwards the
    // caller's flag to the same prepareAll.
    renderer.prepareAll(data, compiler, false);
  }


  @Override
  public final void applyInputData(DataEntityMap data, SurveyScriptCompiler compiler, boolean isFinalCall) {
    renderer.prepareAll(data, compiler, isFinalCall);
  }

  @Override
  public final void onBack() {
    renderer.resetAll();
  }

  @Override
  public final void finish() {
    renderer.refreshAll();
  }

}
