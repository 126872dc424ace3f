/*
 * Renders a grid question as rows of single-choice buttons and reads the submitted choices back.
 * renderContent must run first: it loads screen settings into fields, builds the table layout, and
 * creates one SingleChoiceHelper per screen row while recording row indices. renderBefore and
 * renderAfter then write scripts from that shared state. processInput runs on submission: it finds
 * posted values by names built from the question name, label index and row index, and applies them
 * to the grid question.
 */
package quabedex.html.qview.graphical;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import quabedex.base.AesDecryptAction;
import quabedex.base.SwapPairWithId;
import quabedex.base.TableLayout;
import quabedex.base.GridQuestion;
import quabedex.base.SurveyScriptCompiler;
import quabedex.base.ValueLabelGroup;
import quabedex.base.DataEntityMap;
import quabedex.base.ScreenType;
import quabedex.base.GridQuestion2;
import quabedex.base.SimpleVariable;
import quabedex.base.LineBuffer;
import quabedex.base.NumericValue;
import quabedex.base.IndexedVariable3;
import quabedex.html.qview.QuestionView;
import quabedex.html.qview.QViewSettings;

public final class SingleGridRenderer extends QuestionView {

	private QViewSettings vp;
	private boolean scripted;
	private int si;
	private int columnCount;
	private TableLayout layout;
	private String highlighting;
	private int minAnswers;
	/**
	 * These four maps are recreated for each screen row in renderContent, so afterwards the fields
	 * hold only the last row's images; each row's helper keeps the maps it was given.
	 */
	private HashMap<Integer, String> uncheckedButtons;
	private HashMap<Integer, String> checkedButtons;
	private HashMap<Integer, String> inactiveButtons;
	private HashMap<Integer, String> previewButtons;
	/**
	 * Cleared at the start of renderContent, then given the group id of each screen row's first
	 * segment; renderBefore passes this list to the rows script.
	 */
	private LinkedList<Integer> rowIndices = new LinkedList<Integer>();
	private LinkedList<Integer> colIndices =  new LinkedList<Integer>();
	private List<SingleChoiceHelper> rowRenderers;  
	private RowStripeScript gridHeader;
	
	public SingleGridRenderer(final GridQuestion field, final ScreenType screen) {
		super(field, (QViewSettings) screen);
	}

    @Override
    protected final void processInput(final DataEntityMap valueMap, 
    	final SurveyScriptCompiler sc) {
    	String quote = "sg";
		GridQuestion g = (GridQuestion) question;
		g.onUpdate();
    	LinkedList<IndexedVariable3> labels = 
    		g.getLabels().getValueLabels();
    	int rnum = g.rows.size();
    	for (int rindex = 1; rindex <= rnum; rindex++) {
	    	for (IndexedVariable3 label : labels) {	    		
	    		int index = label.getIndex();
				// Rows are counted from 1. For example, question q1 with label index 4 in row 2
				// gives the prefix q1_4_2sg.
				String vquote = question.getName() + "_" + index + "_" + rindex + quote;
    			LineBuffer valueb = valueMap.valuesWithPrefix(vquote);
    			for (valueb.rewind(); valueb.hasNext(); ) {
    				String vline = valueb.next();
    				// Only all-digit lines are applied, and any other posted text for the field is
    				// ignored; when several lines match, each one calls applyValue in turn.
    				if (AesDecryptAction.isDigits(vline)) {
    					int ivalue = AesDecryptAction.parseIntSafe(vline);
    					g.applyValue(rindex, index, new NumericValue(ivalue));
    				}
    			}
	    	}
    	}
    	bindVariables(valueMap, 
    		((GridQuestion) question).getLabels());
    }
	
	@Override
	public final void renderBefore(final LineBuffer buffer) {
		GridQuestion2 qs = (GridQuestion2) question;
        String qname = qs.getName();

        // Reads vp and si, which are assigned in renderContent, so that method must have run
        // before this one.
        if (SliderHtmlBuilder.isKiActive(vp, si)) {
        	SliderHtmlBuilder.writeRowsScript(buffer, qname, "gsinglegridq", rowIndices);
	    }
    	
		for (SingleChoiceHelper current : rowRenderers) {
			current.writeInitScript(buffer);
		}
	}
	
	@Override
	protected final void renderContent(final LineBuffer output, final boolean first, final boolean last, 
		final SurveyScriptCompiler sc) {
		GridQuestion2 g = (GridQuestion2) question;

		String quote = "sg";
        String qname = g.getName();
		final String mediaPath = 
			"./media/" + sc.environment.getName() + "/";
		
		String cstyle = question.getJsHandlerText();
		vp = (QViewSettings) question.getScreenType();
		si = question.getTypeIndex();

        columnCount = vp.getCssLayoutValue(si);
		highlighting = vp.getProperty(SliderHtmlBuilder.propertyName(HTMLGDefault.HTMLGProperties.GRIDHIGHLIGHTING), si);
		boolean kest = vp.isShowSingleQValues(si) || sc.isKeyboardEnabled();
        
		// A missing minNumAnswers property defaults to 0, while a non-numeric value makes parseInt
		// throw NumberFormatException.
		String minVal = vp.getProperty("minNumAnswers", si);
        minAnswers = minVal != null ? Integer.parseInt(minVal) : 0;

        String sevent = vp.getProperty("mouseEvent", si);
       
        String picChk = vp.getProperty("button_checked", si);
        String picUncheck = vp.getProperty("button_unchecked", si);
        String picInactive = vp.getProperty("button_inactive", si);
        String picPreview = vp.getProperty("button_preview", si);
		
		// Tabelle der Gruppierung der Kategorien je Attribut erstellen.
        boolean partial;
        // With the nomissing error type, partial rows are used only when the question allows them
        // and this is the first or last part; for any other type, being first or last is enough.
        switch (g.getErrorType()) {
	    	case nomissing : {
	    		partial = g.allowsPartial() && (first || last);
	    	}
	    	break;
	    	default : {
	    		partial = first || last;
	    	}
    	}
		layout = g.buildTable(partial);
		
		GridTableRenderer tableWriter = new GridTableRenderer();
		rowRenderers = new LinkedList<SingleChoiceHelper>();
		gridHeader = new RowStripeScript(qname, mediaPath, 
	    		g.isSortable());
		gridHeader.setMouseEvent(sevent);

    	gridHeader.setEventHandler(cstyle);
    	gridHeader.setRowClassCount(columnCount);
		rowIndices.clear();
		
        // jetzt muessen wir ueber die durchgerechnete Tabelle arbeiten...
		LinkedList<ValueLabelGroup> rows = g.rows;
		int maxindex = rows.size(); 
		List<List<SwapPairWithId>> grid = layout.getRows();
		
		for (int screenrow = 0; screenrow < grid.size(); screenrow++) {
			// Screen rows wrap around the question's rows, so with 3 question rows, screen row 4
			// uses the labels of row index 1.
			int gridIndex = screenrow % maxindex; 
			LinkedList<IndexedVariable3> rlabels = 
				rows.get(gridIndex).getValueLabels();
			
			// the first segment of a row sets up the row helper
			boolean firstSegment = true;
			SimpleVariable vsg = null;
			SingleChoiceHelper scq = null;
			List<SwapPairWithId> current = grid.get(screenrow);
			for (SwapPairWithId seg : current) {
				// Only the first segment creates the helper and its button maps; every segment,
				// the first included, then adds one button label to that helper.
				if (firstSegment) {
					rowIndices.add(seg.groupId);
					colIndices.add(seg.sectionId);
					
					// For group 2 and section 3 of question q1, the header key is q1.2.3 and the
					// helper's field name is q1_2_3.
					String v = String.format("%s.%d.%d", qname, 
						seg.groupId, seg.sectionId);
					Map<String, SimpleVariable> headers = g.buildHeaders();
					vsg = headers.get(v);
			        String namex = qname +
			        	"_" + seg.groupId + 
			        	"_" + seg.sectionId;
			        String labelPrefix = qname +
		    			"." + seg.groupId + 
		    			"." + seg.sectionId;
					checkedButtons = new HashMap<Integer, String>();
					uncheckedButtons = new HashMap<Integer, String>();
					inactiveButtons = new HashMap<Integer, String>();
					previewButtons = new HashMap<Integer, String>();
					SliderHtmlBuilder.fillMaps(rlabels, picUncheck, picChk, 
						picInactive, picPreview, 
						uncheckedButtons, checkedButtons, inactiveButtons, previewButtons);
					scq = new SingleChoiceHelper(namex, quote, mediaPath,  
						checkedButtons, uncheckedButtons, inactiveButtons, previewButtons, 
						minAnswers);
			        scq.setLabelPrefix(labelPrefix);
					scq.setMouseEvent(sevent);
					scq.setGridType(highlighting);
					scq.setEventHandler(cstyle);
					rowRenderers.add(scq);
					firstSegment = false;	
				}
				scq.addLabel(qname + "_b" + seg.getIdentifier(), seg.variantId, 
	    			seg.flagB);
			}

			// A hidden input holding the current value is written only when the header map has a
			// variable for this row's key; these inputs go to the output before the title area and
			// the grid.
			if (scq != null && vsg != null) {
				output.addLine(scq.hiddenInputHtml(vsg.getValue()));
			}
		}
		
		super.renderTitleArea(output, vp);
		
		GridSpec spec = new GridSpec();
		spec.suffix = cstyle;
		spec.rows = vp.getLabelOpenRows(si);
		spec.cols = vp.getLabelOpenCols(si);

		// The grid table is written only when input is enabled, and renderAfter reads the same
		// flag to decide whether to add the fallback script block.
		this.scripted = vp.isInputEnabled(si);
		if (scripted) {
			tableWriter.renderGrid(output, layout, spec, sc, g.isSortable(), kest);
		}	
	} 

	@Override
	public final void renderAfter(SurveyScriptCompiler sc, LineBuffer output) {

		gridHeader.writeScript(output);
		
		for (SingleChoiceHelper current : rowRenderers) {
			current.writeHoverScript(output);
		}

		// Input is disabled here, so the grid table was not written, and the view's generic
		// scripts are wrapped in their own script element instead.
		if (!scripted) {
            output.addLine("<script type='text/javascript'>");
            renderScripts(output);
            output.addLine("</script>");
		}
	}
}
