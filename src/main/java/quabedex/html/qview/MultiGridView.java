package quabedex.html.qview;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import de.jalvivan.capi.CapiRequestHandler;
import quabedex.base.CellRenderOptions;
import quabedex.base.LineBuffer;
import quabedex.base.MultiGridQuestion;
import quabedex.base.GridQuestion;
import quabedex.base.ScreenType;
import quabedex.base.SurveyScriptCompiler;
import quabedex.base.SwapPairWithId;
import quabedex.base.TableLayout;

final class MultiGridView extends AbstractGridView {

  private LinkedList<CheckGroupScript> cellGroups;
  private boolean deselectMode;
  public MultiGridView(MultiGridQuestion grid,ScreenType kind,SurveyScriptCompiler calc) 
  { 
    super(grid, kind);
    this.checkSingleFunction="_checkSingle_"+question.getName();
    deselectMode=settings.getSelectMode(questionKey).equals("deselect");
    if(deselectMode)
    {
      toggleFunction="checks_"+question.getName();
      checkFunction="checkn_"+question.getName();
    }
    else
      toggleFunction="__check_"+question.getName();
    delegate=null;    
    String sourceMode=settings.getSourceMode(settings.getKindIndex());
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
    super.renderTitleArea(buffer,(QViewSettings) screenKind);
    if(!showText)
      return;
    QViewSettings handler = (QViewSettings) screenKind;
    int item=handler.getGridItemWidth(questionKey);
    int col=handler.getGridButtonWidth(questionKey);
    int inset=handler.getGridInsetWidth(questionKey);
    int height = handler.getGridItemHeight(questionKey);
    LineBuffer colors=handler.getGridBgColors(questionKey);
    String color=handler.getHighlightColor(questionKey);
    String colorError=handler.getGridErrorColor(questionKey);
    CellRenderOptions options=new CellRenderOptions();
    options.highlightColor=color;
    options.errorColor=colorError;
    options.setColorFunction=setColorFunction;
    options.checkFunction=checkFunction;
    options.toggleFunction=toggleFunction;
    options.openFieldSize=handler.getOpenFieldSize(questionKey);
    options.highlightGridError=handler.isHighlightGridError(questionKey);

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
        String cid="bid_"+table.getName()+"_"+row.groupId+"_"+row.sectionId+"mg_"+row.variantId;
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
    if(deselectMode)
    {
      for(CheckGroupScript buf:cellGroups)
        buf.writeToggleFunctions(buffer,question.getName());
      return;
    }
    buffer.writeLine("function "+checkSingleFunction+"()");
    buffer.writeLine("{");
    if(settings.hasDisableLogic(questionKey)){
      CheckGroupScript.writeDisableLogic(buffer,cellGroups);
    }
    buffer.writeLine("}");
  }
  
  @Override
  public final boolean isMultiGrid()
  {
    return true;
  }
  
  @Override
  public final void renderAfter(SurveyScriptCompiler calc, LineBuffer buffer) {
    super.renderAfter(calc, buffer);
    buffer.writeLine("<script type='text/javascript'>");
    buffer.writeLine(checkSingleFunction+"();");    
    buffer.writeLine("</script>");
  }
}
