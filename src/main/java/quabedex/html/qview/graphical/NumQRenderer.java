/*
 * Renders a numeric question, with an optional datalist lookup, as client-side script. When
 * showText is set, renderContent gathers the title, help texts, no-answer label, button images and
 * one entry per label row into a NumQContent. It serializes that to JSON inside a gNumQ.create
 * call and adds QDot.dbSel settings when the question has a hint. When showText is off,
 * renderAfter instead emits the shared scripts plus jQuery statements that put each current value
 * into its input. Both paths name inputs as question_index followed by "n", so the names must stay
 * in step.
 */
package quabedex.html.qview.graphical;

import java.util.ArrayList;
import java.util.LinkedList;

import quabedex.base.BuildConfig;
import quabedex.base.Variable;
import quabedex.base.NumDatalistQuestion;
import quabedex.base.QuestionValue;
import quabedex.base.NumFormat;
import quabedex.base.SurveyScriptCompiler;
import quabedex.base.ScreenType;
import quabedex.base.IndexedVariable3;
import quabedex.base.LineBuffer;
import quabedex.base.enums.HELPTEXT_POSITION;
import quabedex.base.json.model.NumQContent;
import quabedex.base.json.model.NumQLabel;
import quabedex.base.misc.DataUtils;
import quabedex.html.qview.NumericQuestionView;
import quabedex.html.qview.QViewSettings;
import quabedex.html.qview.QuestionRows;
import quabedex.html.qview.RowItem;
import quabedex.html.qview.TextItem;
import quabedex.html.qview.InputItem;

public final class NumQRenderer extends NumericQuestionView {

	public NumQRenderer(NumDatalistQuestion question, ScreenType field, 
		SurveyScriptCompiler compiler) {
		// The screen type must be a QViewSettings, or the cast fails with a ClassCastException
		// during construction.
		super(question, (QViewSettings) field);
	}

	@Override
	public final void renderBefore(LineBuffer buffer) {
		// NO-OP
	}

    @Override
    public final void renderContent(LineBuffer buffer, 
        boolean firstQuestion, boolean lastQuestion, SurveyScriptCompiler compiler) {
        
    	NumQContent html5q = new NumQContent();
    	String qname = question.getName();
    	NumDatalistQuestion nq = (NumDatalistQuestion) question;
    	
    	// Button images resolve against a per-environment media folder: environment "demo" and
    	// file "on.png" give ./media/demo/on.png.
    	final String mediaPath = 
    		"./media/" + compiler.environment.getName() + "/";
    	
        if (showText) {
        	
	        QViewSettings vp = (QViewSettings) nq.getScreenType();
	        int si = nq.getTypeIndex();
	        
		    String picChkUn = 
		        vp.getProperty("unspecified_button_checked", si);
		    String picUnchkUn = 
		    	vp.getProperty("unspecified_button_unchecked", si);
		   
		    int labelOpenRows = vp.getLabelOpenRows(si);
		    // A multi-row open box takes its width from the label column setting, while a
		    // single-row box uses the open field size instead.
		    int labelOpenCols = labelOpenRows > 1 
		    	? vp.getLabelOpenCols(si)
		    	: vp.getOpenFieldSize(si);
	        
	        html5q.setQname(qname);
	        if (nq.getTitleValue() != null) {
		        html5q.setQtitle(nq.getTitleValue().toString());
	        }
	        // Help texts are attached only when the compiler places them in the title. Missing
	        // texts become empty strings, and each pair is set only if that kind of help is
	        // switched on.
	        if (compiler.getHelpTextPosition() == HELPTEXT_POSITION.title) {
		        String zPre = getPreHelpText() == null 
		        	? "" : getPreHelpText().toString().trim();
		        String zPreDB = getPreInterviewerHelpText() == null 
		        	? "" : getPreInterviewerHelpText().toString().trim();
		        String zPost = getPostHelpText() == null 
		        	? "" : getPostHelpText().toString().trim();
		        String zPostDB = getPostInterviewerHelpText() == null 
		        	? "" : getPostInterviewerHelpText().toString().trim();
		        if (compiler.isShowHelp()) {
			        html5q.setPreHelptext(zPre);
			        html5q.setPostHelptext(zPost);
		        }
		        if (compiler.isShowInterviewerHelp()) {
			        html5q.setPreInterviewerHelptext(zPreDB);
			        html5q.setPostInterviewerHelptext(zPostDB);
		        }
	        }
	        
	        String naLabel = nq.getNaName();
	        html5q.setNoAnswerLabel(naLabel);
	        
	        int css = vp.getCssLayoutValue(si);
	        html5q.setRowClasses(css);
	        
	        // images for the unspecified buttons
	        if (picChkUn != null) {
	            html5q.setUnspecifiedChecked(mediaPath+picChkUn);
	        }
	        if (picUnchkUn != null) {
	            html5q.setUnspecifiedUnchecked(mediaPath+picUnchkUn);
	        }
	
	        // Labels are collected with the compiler's filter flag and the question's column
	        // count, then QuestionRows turns them into break, text or input items in display
	        // order.
	        LinkedList labels =
	            nq.getLabels().collectItems(compiler.isIgnoreFilter(), nq.getColumns());
	        QuestionRows rows = new QuestionRows(labels);
	        LinkedList<RowItem> clist = rows.getItems();
	        
	        // Each row adds exactly one NumQLabel, so the client sees the same order as the label
	        // list.
	        for (RowItem crow : clist) {
	            if (crow.isBreak()) {
		            html5q.addLabel(NumQLabel.createSplitColumnLabel());
	            }
	            else if (crow.isText()) {
	            	TextItem txtRow = (TextItem) crow;
		            html5q.addLabel(new NumQLabel(txtRow.getText(), false, true));
	            }
	            else {
	            	InputItem iRow = (InputItem) crow;
	            	NumFormat nf = iRow.getQuestion();
	                ArrayList<String> segments = new ArrayList<String>();
	                segments.add(iRow.getLabel());
	                segments.add(iRow.getInputText());
	                NumQLabel jlabel = new NumQLabel(segments, true, false);
	                // Android builds get a native number field only for formats without decimals;
	                // every other case uses a plain text field.
	                jlabel.setInpType(BuildConfig.isAndroid() 
	                		   && !nf.hasDecimals() 
	                		? "number" : "text");
	                // Question q5, row 3 gives the field name q5_3n, the same name renderAfter
	                // targets when it fills values.
	                jlabel.setName(qname + "_" + iRow.getNumber() + "n");
	                jlabel.setLabelcode(iRow.getNumber());
	
	                if (iRow.isOpen()) {
	                    // The open text is read from the variable under the row's open key and
	                    // falls back to an empty string when the compiler knows no such variable.
	                    String vname = nq.getOpenKey(iRow.getNumber());
	                    Variable v = compiler.getVariable(vname);
	                    jlabel.markHasOpen(true);
	                    jlabel.setLabelOpenRows(labelOpenRows);
	                    jlabel.setLabelOpenCols(labelOpenCols);
	                    jlabel.setOpenText(v != null ? v.toIntegerString() : "");
	                }
	       
	                // The input record is keyed without the "n" suffix, for example q5_3.
	                // getInputs must hold an entry for every input row, because idb is used
	                // without a null check.
	                QuestionValue idb = (QuestionValue) getInputs().get(qname + "_" + iRow.getNumber());
	                idb.updateValue(nq.getValue(iRow.getNumber()), nf);
	                if (!idb.valid) {
		                jlabel.markHasError(true);
	                }
	                // The field is five characters wider than the format, so a width of 4 gives a
	                // size of 9.
	                int valWidth = nf.getWidth() + 5;
	                jlabel.setSize(valWidth);
	                String v = idb.formatValue(nf);
	                // Only a non-empty formatted value is set, so null or "" leaves the field
	                // without a value.
	                if (v != null) {
	                    if (v.length() > 0) {
	                        jlabel.setValue(v);
	                    }
	                }
	                // The special value and its flag let the client offer an abstention for this
	                // row.
	                jlabel.setNaVal(nf.getSpecialValue());
	                jlabel.setHasAbstention(nf.hasSpecial());
		            html5q.addLabel(jlabel);
	            }
	        }
	
	        String json = DataUtils.toJson(html5q);
	        buffer.addLine("<script type='text/javascript'>");
	        buffer.addLine("  gNumQ.create(" + json + ");");  
	        
	        // create datalist
	        if (nq.getHint() != null) {
	            // The lookup settings come from question properties as mapped here: the hint names
	            // the list, getMaxLength gives minInput, isRequired sets allowDuplicates and
	            // isHidden sets matchFromLineStart.
	            buffer.addLine("  QDot.dbSel.request.list = '"+nq.getHint()+"';");
	            buffer.addLine("  QDot.dbSel.request.minInput = "+nq.getMaxLength()+";");
	            buffer.addLine("  QDot.dbSel.request.param = "+"'"+nq.getPrompt()+"';");
	            buffer.addLine("  QDot.dbSel.request.survey = '"+compiler.environment.getName()+"';");
	            buffer.addLine("  QDot.dbSel.allowDuplicates = "+nq.isRequired()+";");
	            buffer.addLine("  QDot.dbSel.matchFromLineStart = "+nq.isHidden()+";");
	            buffer.addLine("  QDot.dbSel.txtInput = '"+nq.getTextEntry()+"';");
	            buffer.addLine("  QDot.dbSel.txtChoice = '"+nq.getTitleEntry()+"';");
	            buffer.addLine("  QDot.dbSel.txtNoResult = '"+nq.getNaVar()+"';");
	            // Open questions use createSimple, while all others use create.
	            if (nq.isOpen()) {
	                buffer.addLine("  QDot.dbSel.createSimple('"+qname+"');");
	            }
	            else {
	                buffer.addLine("  QDot.dbSel.create('"+qname+"');");
	            }
	        }

	        // The script element opened before gNumQ.create is closed here whether or not a
	        // datalist was configured.
	        buffer.addLine("</script>");
        }
    }

	@Override
	public final void renderAfter(SurveyScriptCompiler compiler, LineBuffer buffer) {
        // This runs only when showText is off, so this path and renderContent never both write
        // scripts for the same question.
        if (!showText) {
	        buffer.addLine("<script type='text/javascript'>");
	        renderScripts(buffer);
	        
	        // fill the input fields with the current values
	        NumDatalistQuestion nq = (NumDatalistQuestion) question;
	        LinkedList<IndexedVariable3> labels = nq.getLabels().getValueLabels();
	        for (IndexedVariable3 label : labels) {
	        	NumFormat nf = label.getNumFormat();
	            // When format2 returns null for an index, no statement is written, and that input
	            // keeps whatever the page already holds.
	            String v = nf.format2(nq.getValue(label.getIndex()));
	            if (v != null) {
	                String idn = nq.getName() + "_" + label.getIndex() + "n";
	                buffer.addLine("$('input[name="+idn+"]').val('"+v+"');"); 
	            }
	        }
	        buffer.addLine("</script>");
        }
	}

}
