/*
 * Renders a grid question in which each grid row holds a set of graphical answer buttons, and
 * reads the submitted button order back. renderContent must run first: it reads the view settings,
 * builds the table model, creates one MultiQuestionHelper per grid row and the RowStripeScript,
 * and stores them in fields. renderBefore and renderAfter then use those fields to write the
 * setup, row-striping and per-row scripts. processInput works on its own, parsing one position
 * field per row, column and item and applying the items to the question in the order a
 * ValueComparator gives over those positions.
 */
package quabedex.html.qview.graphical;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeMap;

import quabedex.base.DataEntityMap;
import quabedex.base.GridQuestion;
import quabedex.base.IndexedVariable3;
import quabedex.base.LineBuffer;
import quabedex.base.MultiGridQuestion;
import quabedex.base.NumericValue;
import quabedex.base.QArray;
import quabedex.base.ScreenType;
import quabedex.base.SurveyScriptCompiler;
import quabedex.base.SwapPairWithId;
import quabedex.base.TableLayout;
import quabedex.base.ValueLabelGroup;
import quabedex.html.qview.QViewSettings;
import quabedex.html.qview.QuestionView;

/**
 * HTML representation of a grid question
 * 
 */
public final class MultiGridHtml extends QuestionView {
	/**
	 * Set by renderContent and read by renderBefore, so renderBefore only works after
	 * renderContent has run.
	 */
	private QViewSettings viewContext;
	private int questionIndex;
	private boolean scriptEnabled;
	/**
	 * One helper per grid row, rebuilt on every renderContent call and walked in the same row
	 * order by renderBefore and renderAfter.
	 */
	private List<MultiQuestionHelper> itemRenderers;
	private RowStripeScript rowScript;
	private TableLayout gridModel; 
	private int minAnswers,maxAnswers,layoutWidth;
	private String highlightStyle;
	/**
	 * Replaced with fresh maps for each grid row, so after rendering these hold the last row's
	 * maps.
	 */
	private HashMap<Integer,String> checkedHtml, uncheckedHtml, inactiveHtml, previewHtml;
	/**
	 * rowKeys is cleared at the start of renderContent and then gets the group id of each grid
	 * row's first cell; columnKeys gets the matching section ids.
	 */
	private LinkedList<Integer> rowKeys=new LinkedList<Integer>(),columnKeys=new LinkedList<Integer>();

	public MultiGridHtml(GridQuestion q, ScreenType context) {
		super(q,(QViewSettings) context);
	}
	
	@Override
	protected final void processInput(DataEntityMap m, SurveyScriptCompiler parent) {
		GridQuestion q=(GridQuestion) this.question;
		q.onUpdate();
		// The question's labels act as the columns; rows are counted from 1 because t goes
		// straight into applyValue and into the field names.
		LinkedList<IndexedVariable3> labels=q.getLabels().getValueLabels();
		
		// sort each row according to the layout of the corresponding items
		int t,rowCount=q.rows.size();
		for (t=1;t<=rowCount;t++) {
			ValueLabelGroup g=q.rows.get(t-1);
			for (IndexedVariable3 l:labels) {
				int colId=l.getIndex();
				HashMap<Integer,Integer> positions=new HashMap<Integer,Integer>();
				// The field name combines question, column, row and item, e.g. question q, column
				// 2, row 1 and item 5 give q_2_1mg5.
				String prefix=q.getName()+"_"+colId+"_"+t+"mg";
				for (IndexedVariable3 item:g.getValueLabels()) {
					int id=item.getIndex();
					if (positions.get(id)==null) {
						String fieldname=prefix+id;
						// A value that Integer.parseInt rejects, null included, leaves the item
						// out of positions, so it is never applied below.
						try {
							int value=Integer.parseInt(m.firstValue(fieldname));
							positions.put(id,value);
						}
						catch (NumberFormatException e) {}
					}
				}
	
				// sort the items and reassign them to the question
				ValueComparator bvc =  new ValueComparator(positions);
				// The TreeMap orders the item ids with the comparator built over positions, so
				// they come out in the order it derives from the submitted positions rather than
				// by id.
				TreeMap<Integer,Integer> smap = new TreeMap<Integer,Integer>(bvc);
				smap.putAll(positions);
				Iterator<Integer> iter = smap.keySet().iterator();
				while (iter.hasNext()) {
					int v=iter.next();
					// applyValue is called once per parsed item, for cell (t, colId), in that
					// sorted order.
					q.applyValue(t,colId,new NumericValue(v));
				}
			}
		}
		
		// Binding runs only after every row and column has been applied.
		this.bindVariables(m, q.getLabels());
	}
	
	@Override
	public final void renderBefore(LineBuffer b) {
		MultiGridQuestion q=(MultiGridQuestion) question;
		String qdivName=q.getName();
		// isKiActive and writeRowsScript use viewContext, questionIndex and rowKeys, all filled in
		// by renderContent.
		if (SliderHtmlBuilder.isKiActive(viewContext, questionIndex))
			SliderHtmlBuilder.writeRowsScript(b, qdivName, "gmultigridq", rowKeys);
		for (MultiQuestionHelper h:itemRenderers) h.writeSetupScript(b);
	}
	
	@Override
	protected final void renderContent(LineBuffer b, boolean first, boolean second, SurveyScriptCompiler parent) {
		MultiGridQuestion q=(MultiGridQuestion) question;
		String qdivName=q.getName();
		// Relative media folder of the current environment, e.g. environment s1 gives ./media/s1/.
		String qtName="./media/"+parent.environment.getName()+"/";
		String eventHandler=question.getJsHandlerText(),jsSingleMode;
		viewContext=(QViewSettings)question.getScreenType();
		questionIndex=question.getTypeIndex();
		
		jsSingleMode=viewContext.getJavaScriptSingleMode(questionIndex);
		// Keyboard input turns the single-value display on regardless of the setting.
		boolean showSingleValues=viewContext.isShowSingleQValues(questionIndex) || parent.isKeyboardEnabled();

		layoutWidth=viewContext.getCssLayoutValue(questionIndex);
		
		highlightStyle=viewContext.getProperty(SliderHtmlBuilder.propertyName(HTMLGDefault.HTMLGProperties.GRIDHIGHLIGHTING), questionIndex);		
		String uncheckedFilename=viewContext.getProperty(SliderHtmlBuilder.propertyName(HTMLGDefault.HTMLGProperties.MULTI_BUTTON_UNCHECKED), questionIndex);
		// A missing or empty multi-button image falls back to the generic button image; the
		// checked and inactive images below fall back the same way, the preview image does not.
		if (uncheckedFilename==null || uncheckedFilename.length()==0) uncheckedFilename=viewContext.getProperty(SliderHtmlBuilder.propertyName(HTMLGDefault.HTMLGProperties.BUTTON_UNCHECKED), questionIndex);		
		String checkedFilename=viewContext.getProperty(SliderHtmlBuilder.propertyName(HTMLGDefault.HTMLGProperties.MULTI_BUTTON_CHECKED), questionIndex);		
		if (checkedFilename==null || checkedFilename.length()==0) checkedFilename=viewContext.getProperty(SliderHtmlBuilder.propertyName(HTMLGDefault.HTMLGProperties.BUTTON_CHECKED), questionIndex);

		String naFilename=viewContext.getProperty(SliderHtmlBuilder.propertyName(HTMLGDefault.HTMLGProperties.MULTI_BUTTON_INACTIVE), questionIndex);
		if (naFilename==null || naFilename.length()==0) naFilename=viewContext.getProperty(SliderHtmlBuilder.propertyName(HTMLGDefault.HTMLGProperties.BUTTON_INACTIVE), questionIndex);
		
		String previewFilename=viewContext.getProperty(SliderHtmlBuilder.propertyName(HTMLGDefault.HTMLGProperties.BUTTON_PREVIEW), questionIndex);
		
		String mouseEvent=viewContext.getProperty(SliderHtmlBuilder.propertyName(HTMLGDefault.HTMLGProperties.MOUSEEVENT), questionIndex);
		String minNumAnswersStr=viewContext.getProperty(SliderHtmlBuilder.propertyName(HTMLGDefault.HTMLGProperties.MINNUMANSWERS), questionIndex);
		// A missing minimum means 0 and a missing maximum means Integer.MAX_VALUE, so no upper
		// limit; a value that is present must parse as an int.
		minAnswers=(minNumAnswersStr != null ? Integer.parseInt(minNumAnswersStr) : 0);
		String maxNumAnswersStr=viewContext.getProperty(SliderHtmlBuilder.propertyName(HTMLGDefault.HTMLGProperties.MAXNUMANSWERS), questionIndex);				
		maxAnswers=(maxNumAnswersStr != null ? Integer.parseInt(maxNumAnswersStr) : Integer.MAX_VALUE);

		boolean condition;
		// For the nomissing error type buildTable gets true only when the answer is also complete;
		// for every other type first or second alone decides.
		switch (q.getErrorType()) {
			case nomissing: condition=q.isAnswerComplete() && (first || second);break;
			default: condition=first||second;
		}
		
		gridModel=q.buildTable(condition);
		
		GridTableRenderer renderer=new GridTableRenderer();

		itemRenderers=new LinkedList<MultiQuestionHelper>();
		
		// The sortable flag makes the stripe script select label text cells instead of item text
		// cells.
		rowScript=new RowStripeScript(qdivName, qtName, q.isSortable());
		rowScript.setMouseEvent(mouseEvent);
		rowScript.setEventHandler(eventHandler);

		// The CSS layout value sets how many alternating row classes the stripe script cycles
		// through.
		rowScript.setRowClassCount(layoutWidth);				
		rowKeys.clear();
				
		String VALUEDELIM="_";
		MultiGridQuestion mq=q;
		LinkedList<ValueLabelGroup> rows=mq.rows;
		int numrows=rows.size();

		List<List<SwapPairWithId>> grid=gridModel.getRows();
		for (int i=0;i<grid.size();i++) {
			boolean firstCell=true;
			// Grid rows may outnumber the question's rows and the modulo wraps them, e.g. with 3
			// question rows the grid row at index 4 uses rows.get(1).
			LinkedList<IndexedVariable3> cols=rows.get(i%numrows).getValueLabels();
			MultiQuestionHelper h=null;
			for (SwapPairWithId currCell:grid.get(i)) {		
				// Only a row's first cell creates the helper and its four image maps; the later
				// cells of that row reuse h.
				if (firstCell) {
					rowKeys.add(currCell.groupId);
					columnKeys.add(currCell.sectionId);
					String fieldName=qdivName+VALUEDELIM+currCell.groupId+VALUEDELIM+currCell.sectionId, variableName=q.getName()+"."+currCell.groupId+"."+currCell.sectionId;
				
					checkedHtml=new HashMap<Integer,String>();
					uncheckedHtml=new HashMap<Integer,String>();
					inactiveHtml=new HashMap<Integer,String>();
					previewHtml=new HashMap<Integer,String>();

					// fillMaps takes the checked map before the unchecked one, while the helper
					// constructor below takes unchecked first; SingleGridHtml crosses its maps the
					// same way, so keep both call orders in step.
					SliderHtmlBuilder.fillMaps(cols, uncheckedFilename, checkedFilename, naFilename, previewFilename, checkedHtml,uncheckedHtml,inactiveHtml,previewHtml);

					h=new MultiQuestionHelper(fieldName,"mg",qtName,uncheckedHtml,checkedHtml,inactiveHtml,previewHtml,jsSingleMode,minAnswers,maxAnswers);
					h.setLabelPrefix(variableName);
					h.setMouseEvent(mouseEvent);
					h.setGridType(highlightStyle);
					h.setEventHandler(eventHandler);
					
					// Values already stored in the variable name.group.section are registered as
					// normal items, e.g. group 3, section 1, value 7 of question q give
					// q_bid3_1_7.
					for (NumericValue val:((QArray)(parent.getVariable(q.getName()+"."+currCell.groupId+"."+currCell.sectionId))).getFilledValues()) { 
						h.addNormalItem(q.getName()+VALUEDELIM+"bid"+currCell.groupId+VALUEDELIM+currCell.sectionId+VALUEDELIM+(int) val.value,(int) val.value,true);
					}
					itemRenderers.add(h);
					firstCell=false;
				}
				
				// flagA chooses addSingleItem over addLabel, and flagB is passed as the item's
				// state to the helper and to its hidden input alike.
				String fieldName=q.getName()+VALUEDELIM+"b"+currCell.getIdentifier();
				if (currCell.flagA) h.addSingleItem(fieldName,currCell.variantId,currCell.flagB);
				else h.addLabel(fieldName,currCell.variantId,currCell.flagB);
				// Hidden inputs go into the buffer before the title area and the grid table.
				b.addLine(h.buildHiddenInput(currCell.variantId,currCell.flagB,fieldName, true));
			}
		}

		super.renderTitleArea(b, viewContext);
		
		GridSpec spec=new GridSpec();
		spec.eventHandler=eventHandler;
		spec.rows=viewContext.getLabelOpenRows(questionIndex);
		spec.cols=viewContext.getLabelOpenCols(questionIndex);

		scriptEnabled=viewContext.isInputEnabled(questionIndex);
		// With input disabled the title area is still written but the grid table is not;
		// renderAfter then adds renderScripts inside a script element.
		if (scriptEnabled) renderer.renderGrid(b, gridModel, spec,parent,q.isSortable(),showSingleValues);
	}

	@Override
	public final void renderAfter(SurveyScriptCompiler c, LineBuffer b) {
		// rowScript and itemRenderers are the ones built by the last renderContent call.
		rowScript.writeScript(b);
		for (MultiQuestionHelper h:itemRenderers) h.writeSingleScript(b);
		if (!scriptEnabled) {
			b.addLine("<script type='text/javascript'>");
			renderScripts(b);
			b.addLine("</script>");
		}
	}
}
