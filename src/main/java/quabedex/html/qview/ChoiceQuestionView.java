/*
 * Renders a single-choice question as HTML in one of three layouts picked by the configured
 * format: a radio list with highlightable cells (1), a horizontal grid table (2) or a select box
 * (3). Each layout posts the answer under the question name plus "s", which processInput reads
 * back as a number. renderBefore emits per-question script helpers whose names embed the question
 * name, so several questions can share a page, and the cells of modes 1 and 2 call them.
 * renderContent stores mode before anything else, and renderAfter relies on it, so renderContent
 * must run first.
 */
package quabedex.html.qview;

import java.util.Iterator;
import java.util.LinkedList;

import de.jalvivan.capi.CapiRequestHandler;
import quabedex.base.BaseText;
import quabedex.base.DataEntityMap;
import quabedex.base.Element2;
import quabedex.base.IndexedVariable3;
import quabedex.base.LineBuffer;
import quabedex.base.NumericValue;
import quabedex.base.ScreenType;
import quabedex.base.SingleQuestion2;
import quabedex.base.SurveyScriptCompiler;
import quabedex.base.TableCell;
import quabedex.base.AesDecryptAction;
import quabedex.base.Variable;
import quabedex.base.misc.DataUtils;

final class ChoiceQuestionView extends QuestionView {

    /**
     * Layout chosen in renderContent and read again by renderAfter; 1, 2 and 3 are the only values
     * acted on.
     */
    private int mode;
    private String colorFuncName; 
    private String checkFuncName;
    private String checkAllFuncName;
    
    public ChoiceQuestionView(SingleQuestion2 q, ScreenType ds) {
        super(q,(QViewSettings)ds);
        // The type index selects this question's entries in every per-index settings lookup below.
        ownerIndex=ds.getTypeIndex();
        QViewSettings qvset=this.settings;
        // Script function names carry the question name so helpers of different questions on one
        // page don't collide.
        colorFuncName="__setColor_"+question.getName();
        checkFuncName="__check_"+question.getName();
        checkAllFuncName="__checks_"+question.getName();
        delegate=null;
        // A delegate is created from the configured class name unless it is "default", in which
        // case it stays null.
        String clazz=qvset.getSingleQClass(qvset.getTypeIndex());
        if (!clazz.equals("default")) {
            delegate=CapiRequestHandler.createInstance(clazz);
        }
    }

    @Override
    protected void processInput(DataEntityMap input, SurveyScriptCompiler scon) {
        SingleQuestion2 sq=(SingleQuestion2) question;
        // Values are cleared first so that an empty or missing field leaves the question
        // unanswered rather than keeping the old answer.
        sq.resetValues();
        // Radio buttons and the select box both post under the question name plus "s", e.g. "q1s"
        // for question q1.
        String values=input.firstValue(question.getName()+"s");
        
        if (DataUtils.isAnyEmpty(values)) {
            return;
        }

        // The posted index is parsed as a double, e.g. "3" becomes 3.0; the renderers truncate it
        // back with an int cast to compare against option indexes.
        sq.setAnswer(new NumericValue(AesDecryptAction.parseDoubleValue(values)));
        this.bindVariables(input, sq.getLabels());
    }

    @Override
    public void renderBefore(LineBuffer buf) {
       // The colour helper paints both cells of an option; the plain check helper only ticks a
       // radio, while the third also submits the first form and is the one used when auto submit
       // is on.
       buf.addLine("function "+colorFuncName+"(zelle1, zelle2, farbe)");
       buf.addLine("{");
       buf.addLine("   document.getElementById(zelle1).style.backgroundColor=farbe;");
       buf.addLine("   document.getElementById(zelle2).style.backgroundColor=farbe;");
       buf.addLine("}");
       buf.addLine("function "+this.checkFuncName+"(zelle)");
       buf.addLine("{");
       buf.addLine("   document.getElementById(zelle).checked=true;");
       buf.addLine("}");
       buf.addLine("function "+this.checkAllFuncName+"(zelle)");
       buf.addLine("{");
       buf.addLine("   document.getElementById(zelle).checked=true;");
       buf.addLine("   submitForm(document.forms[0]);");
       buf.addLine("}");
    }
    
    @Override
    protected void renderContent(LineBuffer buf, boolean edit, boolean print, SurveyScriptCompiler scon) {
        QViewSettings settings=this.settings;
        
        // Read before the showText test, so mode is set even when nothing is rendered and
        // renderAfter can still pick its layout.
        mode=settings.getSingleQFormat(ownerIndex); 
        if (!showText) {
            return;
        }
        
        Variable myVar=scon.getVariable(question.getName());
        // With the int casts below a stored 2.0 matches option index 2; any fraction is dropped.
        NumericValue value=myVar.getValue();
      
        String actions="";
        // The suffix is appended after the click handler call as further script statements, joined
        // with "; ".
        String actstr=question.getSuffix();
        if (actstr!=null) {
            actions="; "+actstr;
        }
        String name=question.getName();
        SingleQuestion2 q=(SingleQuestion2) question;
        // Items of type 2 are options and type 3 are heading cells; other types produce no output
        // in any layout.
        LinkedList<Element2> el=q.getLabels().collectItems(scon.isIgnoreFilter(), q.getColumns());
        LineBuffer screenBuffer=settings.getGridBgColors(ownerIndex);
              
        // Rewinding makes each render start from the first configured colour.
        if (screenBuffer!=null) {
            screenBuffer.rewind();
        }
        
        // Keyboard entry forces the index prefix on each label, e.g. "(2) Often".
        boolean showValues=settings.isShowSingleQValues(ownerIndex) || scon.isKeyboardEnabled();
        int osize=settings.getOpenFieldSize(ownerIndex);
        boolean submit=settings.isSingleQAutoSubmit(ownerIndex);
        String color=settings.getHighlightColor(ownerIndex);
        boolean tOverline=settings.isLabelSpan(ownerIndex);
        // One iterator serves modes 1 and 3; only one of them runs, so it is consumed once.
        Iterator<Element2> iter=el.iterator();
        
        if (mode==1) {
            LineBuffer cellBuffer=new LineBuffer();
            super.renderTitleArea(buf, settings);
            // For question q1 and option 2 the ids become 'id_q12' (radio cell), 'id_q12_2' (label
            // cell) and 'b_id_q12' (the radio itself); the quotes are part of the strings because
            // they go straight into script calls and attributes.
            String prefix="id_"+question.getName();
            String col2="";
            
            while (iter.hasNext()) {
                String cellAttributes="";
                   
                if (screenBuffer!=null) {
                    // background colours cycle through the configured list
                    if (!screenBuffer.hasNext()) {
                       screenBuffer.rewind();
                    }
                    // col2 is also the colour the mouse-out handler restores; without a colour
                    // list it stays empty.
                    col2=screenBuffer.next();
                    cellAttributes=" bgcolor="+col2;
                }
                
                Element2 el2=iter.next();
                if (el2.getType()==2) {
                    IndexedVariable3 iv3=(IndexedVariable3) el2;
                    String textValue="";
                    if (showValues) {
                        textValue+="("+iv3.getIndex()+") ";
                    }
                    
                    textValue+=iv3.getText();
                    String cell1="'"+prefix + iv3.getIndex()+"'"; 
                    String cell2="'"+prefix + iv3.getIndex() + "_2'";
                    String cell3="'b_"+prefix + iv3.getIndex()+"'";
                    String item="<input type=\"radio\" name=\""+name+"s\" value=\""+iv3.getIndex()+"\" id="+cell3+"";
                    if (iv3.getIndex()==(int) value.value) {
                        item+=" checked";
                    }
                    // When flag is set the cell click handler already ticks the radio, so the
                    // direct submit on the radio is added only when flag is off.
                    if (submit && !flag) {
                        item+=" onClick=\"submitForm(document.forms[0])\"";
                    }
                    // The item closes the radio cell and then adds the label cell, so each option
                    // yields exactly two cells.
                    item+=" ></td>";
                    String mouseover="";
                    String idstr="";
                    String checkFunc=checkFuncName;
                    // With auto submit the cell click uses the helper that also submits the form.
                    if (submit) {
                        checkFunc=checkAllFuncName;
                    }
                    if (flag) {
                        mouseover="onMouseOver=\"" + colorFuncName + "(" + cell1 + ", " + cell2 + ", '" + color + "')\" " + "onMouseOut=\"" + colorFuncName + "(" + cell1 + ", " + cell2 + ", '" + col2 + "')\" " + "onClick=\"" + checkFunc + "(" + cell3 + ")" + actions + "\"";
                        idstr="id="+cell2+" "+mouseover;
                    }
                    
                    item+="<td "+cellAttributes+" "+idstr+"><label for=\""+cell3+"\">"+createTextField(iv3, osize, tOverline,"")+"</label></td>";
                    cellBuffer.addLine("<td align=\"center\""+cellAttributes+" "+mouseover+" id="+cell1+">"+item);
                } else if (el2.getType()==3) {
                    String tb="";
                    String te="";
                    if (tOverline) {
                        tb="<span class=\"tltext\">";
                        te="</span>";
                    }
                    TableCell tp=(TableCell) el2;
                    String item=tb+tp.getText()+te;                   
                    // A heading adds an empty cell before its text so it occupies the same two
                    // cells as an option.
                    cellBuffer.addLine("<td"+cellAttributes+">&nbsp;</td><td"+cellAttributes+">"+item+"</td>");
                }
            }
            
            int rowsize=settings.getMaxLabelsPerCol(ownerIndex);
            int cellpadding=settings.getSingleMultiCellPadding(ownerIndex);
            int cellspacing=settings.getSingleMultiCellSpacing(ownerIndex);
            int edgew=settings.getSingleMultiButtonColWidth(ownerIndex);
            int tabw=settings.getSingleMultiTableWidth(ownerIndex);
            String tbClass=settings.getSingleMultiTrClass(ownerIndex);
            String twstr="";
            
            // A width is emitted as a percentage only when positive; zero or less leaves the table
            // unsized.
            if (tabw>0) {
                twstr=" width=\""+tabw+"%\"";
            }
           
            buf.addLine("<table"+twstr+" border=\"0\" cellpadding=\""+cellpadding+"\" cellspacing=\""+cellspacing+"\">");
            
            // The colgroup fixes the first column's width when a positive button column width is
            // set.
            if (edgew>0) {
                buf.addLine("<colgroup><col width=\""+edgew+"\"><col></colgroup>");
            }
            
            // Rows are assembled from the per-item cell lines, using the configured maximum labels
            // per column.
            QuestionnaireView.appendRows(buf, rowsize, cellBuffer, tbClass, el, 2);
            buf.addLine("</table>");
        } else if (mode==2) {
            // When set, the label row is put above the radio row; otherwise the radios come first.
            boolean footer=settings.isSingleQTableLabelsFirst(ownerIndex);
            String prefix="id_"+question.getName();
            buf.addLine("<table border=0 cellpaddding=0 cellspacing=0>");
            buf.addLine("<colgroup>");
            String radioName=question.getName()+"s";
            // Only the first colour of the list is used, for every cell of the grid.
            LineBuffer cl=settings.getGridBgColors(ownerIndex);
            String color1="";
            if (cl!=null) {
                cl.rewind();
                color1=cl.next();
            }
            String question_header="";
            BaseText bt=q.getTitleValue();
               
            if (bt!=null) {
                question_header=bt.toString();
            }
            
            // str collects the colgroup, str0 the label row and str1 the radio row; both rows
            // start with a leading cell, the radio row's holding the question title.
            String str="<col width="+settings.getGridItemWidth(ownerIndex)+">";
            String str0="<tr><td bgcolor="+color1+"></td>";
            String str1="<tr><td bgcolor="+color1+">"+question_header+"</td>";
            String col1="";
            int cwidth=settings.getGridButtonWidth(ownerIndex);

            for (Element2 el1:el) {
                if (el1.getType()==2) {
                    IndexedVariable3 iv3=(IndexedVariable3) el1;
                    String checked="";
                    if (iv3.getIndex()==(int) value.value) {
                        checked=" checked";
                    }
                    // Ids here differ from mode 1: for q1 and option 2 they are id_q1_2, id_q1_2_2
                    // and id_q1_2_b.
                    String cell1=prefix+"_"+iv3.getIndex();
                    String cell2=prefix+"_"+iv3.getIndex()+"_2";
                    String cell3=cell1+"_b"; 
                    col1="";
                    // Mouse-out restores color1, and the click only ticks the radio; this layout
                    // has no auto-submit variant.
                    if (flag) {
                        col1="onMouseOver=\""+colorFuncName+"('"+cell1+"', '"+cell2+"', '"+color+"')\" "+
                                "onMouseOut=\""+colorFuncName+"('"+cell1+"', '"+cell2+"', '"+color1+"')\" "+
                                "onClick=\""+checkFuncName+"('"+cell3+"')"+actions+"\"";
                    }
                    str+="<col width="+cwidth+">";
                    str0+="\n<td bgcolor="+color1+" align=center id='"+cell2+"' "+col1+">"+iv3.getText()+"</td>";
                    str1+="\n<td bgcolor="+color1+" align=center id=\""+cell1+"\" "+col1+">"+
                          "<input type=radio name="+radioName+" id=\""+cell3+"\" value="+iv3.getIndex()+checked+
                          "></td>";
                }
            }
            str+="</colgroup>";
            str0+="</tr>";
            str1+="\n</tr>";
            String upper;
            String lower;
            
            // str0 holds the label row, str1 the radio button row
            if (footer) {
                upper=str0;
                lower=str1;
            } else {
                upper=str1;
                lower=str0;
            }
                      
            buf.addLine(str);
            buf.addLine(upper);
            buf.addLine(lower);
            buf.addLine("</table>");
        }
        
        // A separate if, but mode holds one value so at most one layout renders.
        if (mode==3) {
            String sels=settings.getSingleQSelectStyle(ownerIndex);
            String selectstyle="";
    
            if (sels.length()>0) {
                selectstyle=" style='"+sels+"'";
            }
            
            super.renderTitleArea(buf, settings);
            buf.addLine("<SELECT NAME='"+name+"s'"+selectstyle+">");
            
            while (iter.hasNext()) {
                Element2 e2=iter.next();
                if (e2.getType()==2) {
                    IndexedVariable3 iv3=(IndexedVariable3) e2;
                    String ns="";
                    if (showValues) {
                       ns+="("+iv3.getIndex()+") ";
                    }
                    ns+=iv3.getText();
                    
                    String sel="";
                    // The option whose index equals the truncated stored value is marked selected.
                    if (iv3.getIndex()==(int) value.value) {
                       sel=" selected";
                    }
                    buf.addLine("<OPTION VALUE=\""+iv3.getIndex()+"\""+sel+">"+ns);
                }
            }
            buf.addLine("</SELECT>");
        }
    }
    
    @Override
    public void renderAfter(SurveyScriptCompiler scon, LineBuffer buf) {
        // Runs only when renderContent skipped its output; the stored answer is then reapplied by
        // script instead.
        if (showText) {
            return;
        }
      
        buf.addLine("<script type='text/javascript'>");
        Variable myVar=scon.getVariable(question.getName());
         
        // With no variable of this name an empty script element is still written.
        if (myVar==null) {
            buf.addLine("</script>");
            return;
        }
        
        this.renderScripts(buf);
         
        NumericValue value=myVar.getValue();
        // An unset value leaves the script element without a selection statement.
        if (!value.isSet()) {
           buf.addLine("</script>");
           return;
        }
        
        int val=(int) value.value;
        if (mode==1) {
            String prefix="id_"+question.getName();
            // Same radio id as built in mode 1, e.g. 'b_id_q13' for q1 and value 3; mode 2 gets no
            // statement here.
            String cell3="'b_"+prefix + val+"'";
            buf.addLine(wrapScript("document.getElementById("+cell3+").checked=true;"));
        } else if (mode==3) {
            String fn=question.getName()+"s";
            // The select is addressed through a form named "test" and the question name plus "s".
            buf.addLine(wrapScript("document.test."+fn+".value="+val+";"));
        }
        
        buf.addLine("</script>");
    }
}
