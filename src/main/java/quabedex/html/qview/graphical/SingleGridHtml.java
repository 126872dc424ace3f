/*
 * Renders a question whose answers are graphical buttons in one table, and reads back which
 * buttons were chosen and in what order. renderContent must run first: it reads the view settings,
 * builds one MultiQuestionHelper for all answers and writes a hidden input per answer, plus the
 * title area and table when input is enabled. renderBefore and renderAfter then use that helper to
 * write the setup and selection scripts. processInput clears the question and re-adds the answers
 * whose position fields parse, ordered by a ValueComparator over those positions. applyAssertions
 * rejects any selection that combines an exclusive answer with any other.
 */
package quabedex.html.qview.graphical;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.TreeMap;

import quabedex.base.AssertionResult;
import quabedex.base.DataEntityMap;
import quabedex.base.Element2;
import quabedex.base.IndexedVariable3;
import quabedex.base.LineBuffer;
import quabedex.base.Message2;
import quabedex.base.NumericValue;
import quabedex.base.QArray;
import quabedex.base.ScreenType;
import quabedex.base.MultiQuestion;
import quabedex.base.SurveyScriptCompiler;
import quabedex.base.TableCell;
import quabedex.base.ValueLabelGroup;
import quabedex.html.qview.HTMLTools.CSSClass;
import quabedex.html.qview.QViewSettings;
import quabedex.html.qview.QuestionView;
import quabedex.html.qview.QuestionnaireView;

/**
 * Graphical HTML representation of a question with multiple answer buttons
 * 
 */
public final class SingleGridHtml extends QuestionView {
	private QViewSettings viewContext;
	private int questionIndex;
	private boolean scriptEnabled;
	/**
	 * Created once in the constructor and passed to fillMaps on every renderContent call; nothing
	 * here clears them between calls.
	 */
	private HashMap<Integer,String> answerLabels,checkedHtml,uncheckedHtml,previewHtml;
	private MultiQuestionHelper rowRenderer;
	private String mouseEvent;
	private int minAnswers,maxAnswers,layoutWidth;
	private String highlightStyle;

	public SingleGridHtml(MultiQuestion q, ScreenType context) {
		super(q,(QViewSettings) context);
		answerLabels=new HashMap<Integer,String>();
		checkedHtml=new HashMap<Integer,String>();
		uncheckedHtml=new HashMap<Integer,String>();
		previewHtml=new HashMap<Integer,String>();
	}
	
	@Override
	protected final void processInput(DataEntityMap m, SurveyScriptCompiler parent) {
		MultiQuestion q=(MultiQuestion) question;
		// Values are cleared first, so only answers whose position field parses end up selected.
		q.clearValues();
		ValueLabelGroup labels=q.getLabels();
		String qdivName=q.getName();
		HashMap<Integer,Integer> positions=new HashMap<Integer,Integer>();
		int value;
		LinkedList<IndexedVariable3> l1=labels.getValueLabels();
		for (IndexedVariable3 item:l1) {
			int id=item.getIndex();
			if (positions.get(id)==null) {
				// The field name is question name, item id and m, e.g. q_3m for item 3 of question
				// q; a value that does not parse, null included, skips the item.
				String fieldname=qdivName+"_"+new Integer(id).toString()+"m";
				try {
					value=Integer.parseInt(m.firstValue(fieldname));
					positions.put(id, value);
				}
				catch (NumberFormatException e) {}
			}
		}
		
		// sort the items and reassign them to the question
		ValueComparator bvc =  new ValueComparator(positions);
	    // Item ids come out in the order the comparator derives from their submitted positions,
	    // and addValue appends them in that order.
	    TreeMap<Integer,Integer> smap = new TreeMap<Integer,Integer>(bvc);
	    smap.putAll(positions);
	    Iterator<Integer> iter = smap.keySet().iterator();
		while (iter.hasNext()) {
	    	int v=iter.next();
	    	q.addValue(new NumericValue(v));
		}
		
		this.bindVariables(m, labels);
	}

	@Override
	public final void applyAssertions(AssertionResult assertions, int questionType) {
		MultiQuestion q=(MultiQuestion) question;
		super.applyAssertions(assertions, questionType);
		// Runs only if the base checks left the result active. Selected labels are counted in
		// label order, and once an exclusive one has been seen and the count passes 1, the
		// exclusive error is added and the result deactivated. Example: labels 1 and 2 both
		// selected, 2 exclusive, fails at label 2 with a count of 2; label 2 alone passes.
		if (assertions.active) {
			boolean fExclusive=false,validA;  
			int count=0;
			LinkedList<IndexedVariable3> l=q.getLabels().getValueLabels();
			for (IndexedVariable3 lab:l) {
				validA=q.containsValue(new NumericValue(lab.getIndex()));
				if (validA) {
					if (lab.isExclusive()) fExclusive=true;
					count++;
					if (fExclusive && count>1) {
						String messages=q.getExclusiveErrorText();
						assertions.active=false;
						assertions.messages.add(new Message2(messages,1,q.getName()));
						return;
					}
				}
			}
		}
	}

	@Override
	public final void renderBefore(LineBuffer b) {
		String qdivName=question.getName();
		// Uses viewContext, questionIndex and rowRenderer set by renderContent; no row keys are
		// passed for this single table.
		if (SliderHtmlBuilder.isKiActive(viewContext, questionIndex))
			SliderHtmlBuilder.writeRowsScript(b, qdivName, "gmultiq",null);
		rowRenderer.writeSetupScript(b);
	}

	@Override
	protected final void renderContent(LineBuffer b, boolean first, boolean second, SurveyScriptCompiler parent) {
		MultiQuestion q=(MultiQuestion) question;
		String qdivName=q.getName(),divId="id_"+qdivName,qtName="./media/"+parent.environment.getName()+"/";
		LinkedList<IndexedVariable3> itemLabels=q.getLabels().getValueLabels();
		LinkedList<Element2> items;
		TableCell textNode;
		Element2 currentItem;

		// The items mix answers and text cells: items of type 2 are handled as IndexedVariable3
		// answers and items of type 3 as TableCell text.
		items=q.getLabels().collectItems(parent.isIgnoreFilter(),q.getMaxLabels());

		QArray array=(QArray) parent.getVariable(qdivName);
		
		int maxNum=0;
		String eventHandler;
		// items with an open field need an extra column
		boolean fOpen=false;
		// A first pass finds whether any item has an open field and what the largest answer number
		// is.
		Iterator<Element2> i=items.iterator();
		while (i.hasNext()) {
			currentItem=i.next();
			
			if (currentItem.isOpen()) fOpen=true;
			if (currentItem.getType()==2) {
				IndexedVariable3 item=(IndexedVariable3) currentItem;
				int itemNum=item.getIndex();
				if (itemNum>maxNum) maxNum=itemNum;
			}
		}
		// The digit count of the largest answer number sets the zero-padding of shown values, e.g.
		// maxNum 12 gives width 2, so answer 5 shows as 05.
		int nameLen=String.valueOf(maxNum).length();
		
		viewContext=(QViewSettings)question.getScreenType();
		questionIndex=question.getTypeIndex();
		
		scriptEnabled=viewContext.isInputEnabled(questionIndex);
		boolean showSingleValues=viewContext.isShowSingleQValues(questionIndex) || parent.isKeyboardEnabled();
		highlightStyle=viewContext.getJavaScriptSingleMode(questionIndex);

		int openlen=viewContext.getOpenFieldSize(questionIndex),rows=viewContext.getLabelOpenRows(questionIndex),cols=viewContext.getLabelOpenCols(questionIndex);
		eventHandler=question.getJsHandlerText();
		layoutWidth=viewContext.getCssLayoutValue(questionIndex);

		// The question's own limits apply unless the view properties give a minimum or maximum,
		// which must then parse as an int.
		minAnswers=q.getMinAnswers();maxAnswers=q.getMaxAnswers();
		String minNumAnswersStr=viewContext.getProperty(SliderHtmlBuilder.propertyName(HTMLGDefault.HTMLGProperties.MINNUMANSWERS), questionIndex);
		if (minNumAnswersStr!=null) minAnswers=Integer.parseInt(minNumAnswersStr);
		String maxNumAnswersStr=viewContext.getProperty(SliderHtmlBuilder.propertyName(HTMLGDefault.HTMLGProperties.MAXNUMANSWERS), questionIndex);		
		if (maxNumAnswersStr!=null) maxAnswers=Integer.parseInt(maxNumAnswersStr);
		
		// The mouse event is read under the literal key mouseEvent, not through propertyName.
		mouseEvent=viewContext.getProperty("mouseEvent", questionIndex);

		// Unlike MultiGridHtml, there is no fallback to the generic button images here.
		String uncheckedFilename=viewContext.getProperty(SliderHtmlBuilder.propertyName(HTMLGDefault.HTMLGProperties.MULTI_BUTTON_UNCHECKED), questionIndex);	
		String checkedFilename=viewContext.getProperty(SliderHtmlBuilder.propertyName(HTMLGDefault.HTMLGProperties.MULTI_BUTTON_CHECKED), questionIndex);	
		String naFilename=viewContext.getProperty(SliderHtmlBuilder.propertyName(HTMLGDefault.HTMLGProperties.MULTI_BUTTON_INACTIVE), questionIndex);
		String previewFilename=viewContext.getProperty(SliderHtmlBuilder.propertyName(HTMLGDefault.HTMLGProperties.BUTTON_PREVIEW), questionIndex);
		SliderHtmlBuilder.fillMaps(itemLabels, uncheckedFilename, checkedFilename, naFilename, previewFilename, answerLabels,checkedHtml,uncheckedHtml,previewHtml);
		// The map fillMaps filled second is passed first and the other way round, the same
		// crossing MultiGridHtml uses.
		rowRenderer=new MultiQuestionHelper(qdivName,"m",qtName,checkedHtml,answerLabels,uncheckedHtml,previewHtml,highlightStyle,minAnswers,maxAnswers);
		rowRenderer.setMouseEvent(mouseEvent);
		rowRenderer.setRowClassCount(layoutWidth);
		rowRenderer.setMultiSelect(viewContext.isJavaScriptAutoOpenLabel(questionIndex));
		
		if (eventHandler!=null) rowRenderer.setEventHandler(eventHandler);
		
		// Answers already stored in the array are registered as normal items, e.g. stored value 4
		// of question q gives id_q_bi4.
		for (NumericValue v:array.getFilledValues()) {
			String fieldname=divId+"_bi"+(int)v.value;
			rowRenderer.addNormalItem(fieldname, (int) v.value, true);
		}
				
		LineBuffer buf=new LineBuffer();
		Element2 item;
		IndexedVariable3 itemref;
		// The base columns are button and label, with one more when any item has an open field and
		// one more for the value column.
		int ncols=fOpen ? 3 : 2,itemnumber;
		if (showSingleValues) ncols++;

		i=items.iterator();
		while (i.hasNext()) {
			item=i.next();
			String endtag=null;
			// When any item is open, rows without their own open field let the label span the open
			// column; open items drop back to a span of 1 and add the open cell.
			int colspan=fOpen ? 2 : 1;
			if (item.getType()==2) {
				itemref=(IndexedVariable3) item;
				itemnumber=itemref.getIndex();
				String itemId=divId+itemnumber;
				String fieldname=divId+"_bi"+itemnumber;
				
				// Hidden inputs go straight into b, ahead of the title and table, while the row
				// markup collects in buf.
				b.addLine(rowRenderer.buildHiddenInput(itemnumber, array.contains(new NumericValue(itemnumber)), fieldname,false));
				
				if (itemref.isExclusive()) rowRenderer.addSingleItem(fieldname, itemnumber,array.contains(new NumericValue(itemnumber)));
				else rowRenderer.addLabel(fieldname, itemnumber,array.contains(new NumericValue(itemnumber)));
				
				String imgHtml=QuestionnaireView.imageTag(fieldname);
				String value=itemref.getText(),tmp="";
				if (itemref.isOpen()) {
					colspan=1;
					tmp=QuestionnaireView.createOpenInput(parent,q.getOpenKey(itemref.getIndex()),openlen,rows,cols);
				}
				CSSClass cssClass=CSSClass.QVLABELCELL;
				String tmp2="\n";
				if (showSingleValues) tmp2="\n  "+QuestionnaireView.buildCell(null,itemId,1,1,String.format("%0"+nameLen+"d",itemnumber),cssClass)+"\n";
				Map<String,String> map=new HashMap<String,String>();
				map.put("name",itemId);
				map.put("value",String.valueOf(itemref.getIndex()));
					
				// The button cell carries the item id as name and the answer number as value.
				tmp2+="  "+QuestionnaireView.buildCellWithAttributes(map, imgHtml, qdivName, CSSClass.QBUTTONCELL)+"\n";
				tmp2+="  "+QuestionnaireView.buildCell(null,itemId,colspan,1,value,CSSClass.QLABELTEXTCELL)+"\n";
				if (tmp.length()>0) {
					tmp2+="  "+QuestionnaireView.buildCell(null,itemId,1,1,tmp,CSSClass.QOPENCELL)+"\n";
				}
				endtag=tmp2;
			}
			else if (item.getType()==3) {
				textNode=(TableCell) item;
				String text=textNode.getText(),tmp="\n";
				CSSClass cssClass=CSSClass.QTEXTLABELCELL;
				// Text rows put a blank cell under the value column and span the button, label and
				// any open column with colspan+1.
				if (showSingleValues) tmp+="  "+QuestionnaireView.buildCell(null,null,1,1,"&nbsp;",cssClass)+"\n";
				tmp+="  "+QuestionnaireView.buildCell(null,null,colspan+1,1,text,cssClass)+"\n";
				endtag=tmp;
			}
			if (endtag!=null) buf.addLine(endtag);
		}

		int labelsPerCol=viewContext.getMaxLabelsPerCol(questionIndex);
		String classString=viewContext.getSingleMultiTrClass(questionIndex);
		
		// With input disabled neither title nor table is written; renderAfter then emits
		// renderScripts in a script element.
		if (scriptEnabled) {
			super.renderTitleArea(b, viewContext);

			b.addLine("<table class=\""+QuestionnaireView.cssClassNames(new CSSClass[]{CSSClass.QTABLE})+"\">\n");
			QuestionnaireView.appendRows(b, labelsPerCol, buf,classString,items,ncols);
			b.addLine("</table>\n");
		}
	}

	@Override
	public final void renderAfter(SurveyScriptCompiler c, LineBuffer b) {
		// rowRenderer is the one built by the last renderContent call.
		rowRenderer.writeMultiScript(b);
		if (!scriptEnabled) {
			b.addLine("<script type='text/javascript'>");
			renderScripts(b);
			b.addLine("</script>");
		}
	}
}
