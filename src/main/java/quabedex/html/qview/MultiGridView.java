/*
 * Renders a multiple-choice grid as a checkbox table on top of AbstractGridView. The constructor
 * picks the JavaScript function names from the configured single mode; a class name other than
 * "default" creates a delegate and returns before cellGroups is created. renderContent draws the
 * table and records, per table row, a CheckGroupScript holding the ids of checked and unchecked
 * cells; renderBefore writes functions from those groups, so it depends on renderContent having
 * run. Outside deselect mode renderAfter calls checkSingleFunction once, after the base class
 * script has restored the checked boxes.
 */
package quabedex.html.qview;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import de.jalvivan.capi.CapiRequestHandler;
import quabedex.base.CellStyle;
import quabedex.base.LineBuffer;
import quabedex.base.MultiGridQuestion;
import quabedex.base.GridQuestion;
import quabedex.base.ScreenType;
import quabedex.base.SurveyScriptCompiler;
import quabedex.base.SwapPairWithId;
import quabedex.base.TableLayout;

final class MultiGridView extends AbstractGridView {

  /**
   * One entry per table row, filled by renderContent and read by renderBefore.
   */
  private LinkedList<CheckGroupScript> cellGroups;
  private boolean deselectMode;
  public MultiGridView(MultiGridQuestion grid,ScreenType kind,SurveyScriptCompiler calc) 
  { 
    super(grid, kind);
    // Set before renderBefore, whose base version writes a call to this function into the
    // multi-grid click script.
    this.checkSingleFunction="_checkSingle_"+question.getName();
    // Deselect mode replaces the base checkFunction name "__check_" with "checkn_" and uses
    // "checks_" for toggling.
    deselectMode=settings.getJavaScriptSingleMode(ownerIndex).equals("deselect");
    if(deselectMode)
    {
      toggleFunction="checks_"+question.getName();
      checkFunction="checkn_"+question.getName();
    }
    else
      toggleFunction="__check_"+question.getName();
    delegate=null;    
    String sourceMode=settings.getMultiGridQClass(settings.getTypeIndex());
    // The comparison is case-sensitive and uses the settings' own type index.
    if(!sourceMode.equals("default"))
    {
      delegate=CapiRequestHandler.createInstance(sourceMode);
      return;
    }
    cellGroups=new LinkedList<CheckGroupScript>();
  }

  @Override
  protected final void renderContent(LineBuffer buffer,boolean forceUp, boolean forceRight, SurveyScriptCompiler calc) 
  {
    super.renderTitleArea(buffer,settings);
    // The grid body is drawn only when showText is set.
    if(!showText)
      return;
    QViewSettings handler = settings;
    int item=handler.getGridItemWidth(ownerIndex);
    int col=handler.getGridButtonWidth(ownerIndex);
    int inset=handler.getGridInsetWidth(ownerIndex);
    int height = handler.getGridItemHeight(ownerIndex);
    LineBuffer colors=handler.getGridBgColors(ownerIndex);
    String color=handler.getHighlightColor(ownerIndex);
    String colorError=handler.getGridErrorColor(ownerIndex);
    CellStyle options=new CellStyle();
    // Hover uses the colour function, clicks use the check and toggle functions, and error
    // highlighting uses the grid error colour.
    options.hoverValue=color;
    options.highlightColor=colorError;
    options.hoverFunc=setColorFunction;
    options.clickFuncInverted=checkFunction;
    options.clickFunc=toggleFunction;
    options.openInputSize=handler.getOpenFieldSize(ownerIndex);
    options.highlightEnabled=handler.isHighlightGridError(ownerIndex);

    // Either force flag is enough to make buildTable use the alternate layout.
    boolean fl=forceUp || forceRight;
    GridQuestion grid = (GridQuestion)question;

    TableLayout table = grid.buildTable(fl);

    CheckboxCellRenderer buf = new CheckboxCellRenderer();   
    buf.renderTable(buffer, table, item, col, inset, height, colors, flag, options,calc);  

    //create disable groups per row
    List<List<SwapPairWithId>> rows = table.getRows();
    Iterator<List<SwapPairWithId>> iter = rows.iterator();
    while(iter.hasNext())
    {
      CheckGroupScript script = new CheckGroupScript();
      cellGroups.add(script);
      List<SwapPairWithId> current=iter.next();
      for(SwapPairWithId row:current){
        // Example: table "q7", group 2, section 3, variant 1 give "bid_q7_2_3mg_1".
        String cid="bid_"+table.getName()+"_"+row.groupId+"_"+row.sectionId+"mg_"+row.variantId;
        // flagA decides whether a cell id goes to the row's checked list or its unchecked list.
        if(row.flagA)
          script.addCheckedId(cid);
        else
          script.addUncheckedId(cid);
      }
    } 
  }

  @Override
  public final void renderBefore(LineBuffer buffer)
  {    
    super.renderBefore(buffer);
    // Deselect mode writes per-group toggle functions and no checkSingleFunction body.
    if(deselectMode)
    {
      for(CheckGroupScript buf:cellGroups)
        buf.writeToggleFunctions(buffer,question.getName());
      return;
    }
    buffer.addLine("function "+checkSingleFunction+"()");
    buffer.addLine("{");
    // Without single-check mode, the function is written with an empty body, so calls to it still
    // resolve.
    if(settings.isJavaScriptSingleCheck(ownerIndex)){
      CheckGroupScript.writeDisableLogic(buffer,cellGroups);
    }
    buffer.addLine("}");
  }
  
  @Override
  public final boolean isMultiGrid()
  {
    return true;
  }
  
  @Override
  public final void renderAfter(SurveyScriptCompiler calc, LineBuffer buffer) {
    super.renderAfter(calc, buffer);
    // No checkSingleFunction is written in deselect mode, so it is not called either.
    if(deselectMode)
      return;
    buffer.addLine("<script type='text/javascript'>");
    buffer.addLine(checkSingleFunction+"();");    
    buffer.addLine("</script>");
  }
}
