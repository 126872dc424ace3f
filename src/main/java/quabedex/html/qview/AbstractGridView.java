/*
 * Renders grid questions, where rows are crossed with answer labels, as HTML form fields with
 * helper JavaScript, and reads the submitted grid back into the question. processInput builds one
 * field key per row and label, of the form name_label_row followed by "sg" or "mg", and applies
 * each all-digit submitted value to its cell before binding the label variables. renderBefore
 * writes a colour function and a click function, and renderAfter writes a script that re-checks
 * each input whose value the question already accepts. Subclasses switch between the single and
 * multi forms by overriding isMultiGrid, and for the multi form they must set checkSingleFunction
 * before renderBefore runs.
 */
package quabedex.html.qview;

import java.util.LinkedList;

import quabedex.base.AesDecryptAction;
import quabedex.base.DataEntityMap;
import quabedex.base.GridItem;
import quabedex.base.IndexedVariable3;
import quabedex.base.GridQuestion;
import quabedex.base.LineBuffer;
import quabedex.base.NumericValue;
import quabedex.base.ScreenType;
import quabedex.base.SurveyScriptCompiler;
import quabedex.base.ValueLabelGroup;

abstract class AbstractGridView extends QuestionView {

  /**
   * Names of the generated JavaScript functions, made unique per question by appending the
   * question name; toggleFunction and checkSingleFunction are left for subclasses to set.
   */
  protected String setColorFunction;  
  protected String checkFunction;  
  protected String toggleFunction;
  protected String checkSingleFunction;
  /**
   * The same ScreenType object passed to the constructor, kept with its QViewSettings type so
   * subclasses can query layout settings.
   */
  protected QViewSettings settings;
  
  public AbstractGridView(GridQuestion grid,ScreenType kind) {
    // Both the super call and the field cast kind to QViewSettings, so any other ScreenType fails
    // here with a ClassCastException.
    super(grid,(QViewSettings)kind);
    this.settings=(QViewSettings) kind;
    setColorFunction="__setcolor_"+question.getName();    
    checkFunction="__check_"+question.getName();    
  }

  /**
   * Single-choice grid by default; this flag picks the "sg"/"mg" key suffix and the kind of click
   * script.
   */
  public boolean isMultiGrid()
  {
    return false;
  }
  @Override
  protected final void processInput(DataEntityMap map, SurveyScriptCompiler calc)
  {
    // The suffix must match the one renderAfter uses for field names, or submitted values and
    // restored checks would refer to different fields.
    String ext="sg";
    if(isMultiGrid())
      ext="mg";
    GridQuestion q = (GridQuestion)question;
    // Refreshes the question before its labels and rows are read.
    q.onUpdate();
    ValueLabelGroup labels=q.getLabels();
    LinkedList<IndexedVariable3> theopen=labels.getValueLabels();
    int zeilen=q.rows.size();
    // Rows are numbered from 1, matching the rowindex counter in renderAfter.
    for(int ct=1;ct<=zeilen;ct++)
    {
      for(GridItem num1:theopen)
      {
        int num=num1.getIndex();
        // Example: question "q5", label index 3, row 2 in a single grid gives "q5_3_2sg".
        String key=question.getName()+"_"+num+"_"+ct+ext;
        LineBuffer b = map.valuesWithPrefix(key);
        b.rewind();
        while(b.hasNext())
        {
          String str=b.next();
          // Values that are not all digits are skipped, so only numeric answers reach applyValue.
          if(!AesDecryptAction.isDigits(str))
            continue;
          int topen=AesDecryptAction.parseIntSafe(str);
          q.applyValue(ct, num, new NumericValue(topen));
        }
      }
    }      
    bindVariables(map, ((GridQuestion)question).getLabels());
  }

  @Override
  public void renderBefore(LineBuffer buffer)
  {
    buffer.addLine("function "+setColorFunction+"(zelle, farbe)");
    buffer.addLine("{");
    buffer.addLine("   document.getElementById(zelle).style.backgroundColor=farbe;");
    buffer.addLine("}");
    
    // Single grid: the click only sets the cell checked. Multi grid: the click flips the checkbox
    // and then calls the subclass's checkSingleFunction.
    if(isMultiGrid()==false)
    {
      buffer.addLine("function "+checkFunction+"(zelle)");
      buffer.addLine("{");
      buffer.addLine("   cell=document.getElementById(zelle);");
      buffer.addLine("   if(!cell.disabled)");
      buffer.addLine("      cell.checked=true;");
      buffer.addLine("}");   
        
    }
    else
    { 
      buffer.addLine("function "+checkFunction+"(zelle)");
      buffer.addLine("{");
      buffer.addLine("   box=document.getElementById(zelle);");
      buffer.addLine("   if(box.disabled==false)");
      buffer.addLine("   {");
      buffer.addLine("      if(box.checked==false)");
      buffer.addLine("      {");
      buffer.addLine("         box.checked=true;");
      buffer.addLine("      }");
      buffer.addLine("      else if(box.checked==true)");
      buffer.addLine("      {");
      buffer.addLine("         box.checked=false;");
      buffer.addLine("      }");
      buffer.addLine("      "+checkSingleFunction+"();");      
      buffer.addLine("   }");
      buffer.addLine("}");      
    }    
  }
  @Override
  public void renderAfter(SurveyScriptCompiler calc, LineBuffer buffer) {
    // When showText is set, no restore script is written.
    if(showText) return;
    GridQuestion grid = (GridQuestion)question;
    String ext="sg";
    if(isMultiGrid())
      ext="mg";
    
    buffer.addLine("<script type='text/javascript'>");
    renderScripts(buffer);
    // Starts at 0 and is incremented before first use, so the first row is 1, as in processInput.
    int rowindex=0;
    ValueLabelGroup tlabels=grid.getLabels();   
    LinkedList<ValueLabelGroup> theopen=grid.rows;
    for(ValueLabelGroup zrow:theopen)
    {
      rowindex++;
      LinkedList<IndexedVariable3> clabels=zrow.getValueLabels();      
      for(GridItem topen:tlabels.getValueLabels())
      {
        int open=topen.getIndex();
        for(GridItem item1:clabels)
        {
          int c=item1.getIndex();
          NumericValue value=new NumericValue(c);       
          // Every row, label and row-value combination is tested; only those the question accepts
          // get a script line.
          if(grid.validateValue(rowindex, open, value))
          {
            // map the value to its position within the row
            String name=question.getName()+"_"+open+"_"+rowindex+ext;
            // The form groups inputs of one name as an array, so the checked element is addressed
            // by the value's position within the row rather than by the value itself.
            int selindex=zrow.indexOfValue(c);
            String variable="document.test."+name+"["+selindex+"].checked=true;";
            String txt=wrapScript(variable);
            buffer.addLine(txt);
          }
        }
      }
    }
    buffer.addLine("</script>");
  }
}
