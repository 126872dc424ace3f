/*
 * Renders a decision-lab question as a script block that passes feature data to a client-side
 * qDecisionLab object, and rebuilds the question's values from submitted data. The constructor
 * cuts an @openFeatureText(...) fragment out of the title. It splits the labels into a first group
 * of features and the later characteristic groups, and checks the optional dl_layout and
 * dl_maxClicks settings, reporting each problem to the compiler's logger. processInput orders the
 * submitted per-label markers into question values. applyAssertions rejects an exclusive feature
 * chosen together with others. renderContent pairs each feature with a characteristic group by
 * index and emits the features as JSON.
 */
package quabedex.html.qview.graphical;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeMap;

import quabedex.base.AssertionResult;
import quabedex.base.BaseText;
import quabedex.base.DataEntityMap;
import quabedex.base.Element2;
import quabedex.base.IndexedVariable3;
import quabedex.base.MultiQuestion;
import quabedex.base.LineBuffer;
import quabedex.base.Message2;
import quabedex.base.MessageReporter;
import quabedex.base.NumericValue;
import quabedex.base.QArray;
import quabedex.base.ScreenType;
import quabedex.base.SurveyScriptCompiler;
import quabedex.base.ValueLabelGroup;
import quabedex.base.misc.DataUtils;
import quabedex.html.qview.HTMLTools;
import quabedex.html.qview.HTMLTools.HTMLTag;
import quabedex.html.qview.QViewSettings;
import quabedex.html.qview.QuestionView;
import quabedex.html.qview.QuestionnaireView;

/**
 * Represents the decision laboratory
 */
public final class DecisionLab extends QuestionView {

	private MultiQuestion labModel;
	private String labName;
	private String openFeatureText;
	private String titleText;
	private String layoutText;
	/**
	 * Stays null when dl_maxClicks is absent or not a number; then no click limit is written to
	 * the script.
	 */
	private Integer maxClicks;
	
	private ValueLabelGroup mainGroup = null;
	/**
	 * Kept in list order; the i-th group belongs to the i-th value label of mainGroup.
	 */
	private List<ValueLabelGroup> characteristicGroups = new LinkedList<>();
	/**
	 * Filled in renderContent; insertion order follows the feature order of mainGroup.
	 */
	private LinkedHashMap<IndexedVariable3, ValueLabelGroup> characteristicsByFeature; 
	
	public DecisionLab(MultiQuestion ques, ScreenType properties, SurveyScriptCompiler qv) {
		super(ques, (QViewSettings) properties);
		this.characteristicsByFeature = new LinkedHashMap<>();
		this.labModel = (MultiQuestion) question;
		this.labName = labModel.getName();
		QViewSettings qSettings = (QViewSettings) properties;
		int scrMode = labModel.getTypeIndex();
		MessageReporter report = qv.getLogger();

		//check title:
		BaseText bTitle = labModel.getTitleValue();
		if (bTitle == null) {
			report.reportDebugError("You need to define a title including @openFeatureText(...) for decision lab [" + labName + "]");
		} else {
			this.titleText = bTitle.toString();
			this.openFeatureText = bTitle.toString();
			// Example: title "Pick @openFeatureText(Open it) now" is cut to "@openFeatureText(Open
			// it)", removed from the title to give "Pick  now", and then trimmed to "Open it" by
			// dropping the 17 characters of "@openFeatureText(" and the closing parenthesis.
			if (openFeatureText.toLowerCase().contains("@openfeaturetext")) {
				openFeatureText = openFeatureText.substring(openFeatureText.toLowerCase().indexOf("@openfeaturetext"));				
				openFeatureText = openFeatureText.substring(0, openFeatureText.indexOf(')') + 1);
				titleText = titleText.replace(openFeatureText, "").trim();
				openFeatureText = openFeatureText.substring(17, openFeatureText.length() - 1);
			} else {
				report.reportDebugError("You need to define an @openFeatureText(...) inside of the title for decision lab [" + labName + "]");
			}
		}
		 
		//find value label groups:
		int labelGroupCount = 0;
		List<Element2> labelsElements = labModel.getLabels().getItems(false);
		for (int i = 0; i < labelsElements.size(); i++) {
			Element2 curElement = labelsElements.get(i);
			switch (curElement.getType()) {
			// label group:
			case 1: {
				labelGroupCount++;
				ValueLabelGroup curGroup = (ValueLabelGroup) curElement;
				for (Element2 checkElement : curGroup.getItems(false)) {
					// 2: value label
					if (checkElement.getType() != 2) {
						report.reportDebugError("Only valuelabels are allowed in groups of decision lab: [" + checkElement.getText() + "]");
					}
				}
				// Only the first group holds features; every later group is a characteristic
				// group.
				if (labelGroupCount == 1) {
					this.mainGroup = curGroup;
				} else {
					this.characteristicGroups.add(curGroup);
				}
				break;
			}
			// value label:
			case 2: {
				IndexedVariable3 errorLabel = (IndexedVariable3) curElement;
				report.reportDebugError("All labels of a decision lab have to be grouped: [" + errorLabel.getIndex() +
						"] " + errorLabel.getText());
			}
			}
		}
		if (labelGroupCount < 2 || this.mainGroup == null) {
			report.reportDebugError("You need at least 2 labelgroups to run a decision lab.");
		} else {
			int featureCount = mainGroup.countLabels();
			int charCount = characteristicGroups.size();
			// Each feature needs exactly one characteristic group, because renderContent matches
			// them by index.
			if (featureCount != charCount) {
				report.reportDebugError("Number of features in decision Lab [" + featureCount + 
						"] doesn't fit to according characteristic groups [" + charCount + "]");
			}
			// An empty layout text means renderContent writes no layout line.
			this.layoutText = "";
			// optional layout text:
			String layout;
			// Example: "3 2" with 5 features gives layoutText "3,2" and sum 5. A token such as
			// "0", "x", or the empty token from two spaces in a row is reported and left out of
			// both the text and the sum.
			if ((layout = qSettings.getProperty("dl_layout", scrMode)) != null) {
				int sum = 0;
				String[] ls = layout.trim().split(" ");
				for (int i = 0; i < ls.length; i++) {
					try {
						int lv = Integer.parseInt(ls[i]);
						if (lv <= 0) {
							throw new NumberFormatException();
						}
						sum += lv;
						if (!layoutText.isEmpty()) {
							layoutText += ",";
						}
						layoutText += ls[i];
					} catch (NumberFormatException e) {
						report.reportDebugError("dl_layout: Invalid value " + ls[i]);
					}
				}		
				if (sum != featureCount) {
					report.reportDebugError( "dl_layout: Doesn't match feature count");
				}
			}

			// optional click number text:
			String mClicks;
			if ((mClicks = qSettings.getProperty("dl_maxClicks", scrMode)) != null) {
				try {
					this.maxClicks = Integer.parseInt(mClicks);
				} catch (NumberFormatException e) {
					this.maxClicks = null;
				}
				// The limit must lie between 2 and the feature count; with 4 features, "1" or "5"
				// is reported.
				if (this.maxClicks == null || this.maxClicks < 2 || this.maxClicks > featureCount) {
					report.reportDebugError("dl_maxClicks: Invalid value");
				}
			}
		}
	}

	@Override
	protected final void processInput(DataEntityMap dataEntity, SurveyScriptCompiler qView) {
		// Values are rebuilt from scratch on each submission, so labels no longer marked do not
		// linger.
		labModel.clearValues();

		//get order of checked elements as already exists in dataentity!
		ValueLabelGroup mainGroup = labModel.getLabels();
		String labName = labModel.getName();
		
		//get all checked values:
		HashMap<Integer, Integer> checkedLabels = new HashMap<>();
		LinkedList<IndexedVariable3> valueLabels = mainGroup.getValueLabels();		
		for (IndexedVariable3 curLabel : valueLabels) {
			int curValue = curLabel.getIndex();
			// A label value that appears twice is read only once.
			if (checkedLabels.get(curValue) == null) {
				// Example: lab "dl1" and value 3 read the variable "dl1_3m". Data that is not an
				// integer, including a missing value that makes parseInt fail, leaves that label
				// unselected.
				String varName = labName + "_" + curValue + "m";
				try {
					String qData = dataEntity.firstValue(varName);
					int marker = Integer.parseInt(qData);
					checkedLabels.put(curValue, marker);
				} catch (NumberFormatException e) {
					//nothing
				}
			}
		}
		// The TreeMap sorts the label values with the comparator built over the marker map, and
		// the values are added to the question in that order.
		ValueComparator bvc = new ValueComparator(checkedLabels);
		TreeMap<Integer, Integer> sorted_map = new TreeMap<>(bvc);
		sorted_map.putAll(checkedLabels);
		for (Integer key : sorted_map.keySet()) {
			labModel.addValue(new NumericValue(key));
		}

		//set variables again:
		bindVariables(dataEntity, mainGroup);
	}
	
	@Override
	public final void applyAssertions( AssertionResult result, int mode ) {
		super.applyAssertions( result, mode );
		// Runs only when the base assertions have not already failed.
		if( result.active ) {
            int selectedCount = 0;
			boolean mainFeatureSelected = false;
			//check if feature is selected:
			List<IndexedVariable3> labels = labModel.getLabels().getValueLabels();
			for (IndexedVariable3 curLabel : labels) {
				boolean selected = labModel.containsValue(new NumericValue(curLabel.getIndex()));
				if (selected) {
					if (curLabel.isExclusive()) {
						mainFeatureSelected = true;
					}
					selectedCount++;
	            	// Fails as soon as an exclusive label has been seen and two or more labels are
	            	// selected. Example: labels 2 and then exclusive 1 selected gives count 2 at
	            	// label 1, so an exclusive label works whether it comes before or after the
	            	// others.
	            	if (mainFeatureSelected && selectedCount > 1) {
			            String errMessage = ((MultiQuestion) question).getExclusiveErrorText();
			            result.active = false;
			            result.messages.add(new Message2(errMessage, 1, question.getName()));
			            break;
	            	}
				}
			}
		}
	}

	/**
	 * Writes nothing before the question; all output comes from renderContent.
	 */
	@Override
	public final void renderBefore(LineBuffer linebuffer) {

	}

	@Override
	protected final void renderContent(LineBuffer linebuffer, boolean inGrid, boolean verticalLayout, SurveyScriptCompiler qview) {
        // The stored answers, whose indexOf gives the positions passed to each feature and
        // characteristic.
        QArray values = (QArray) qview.getVariable(labName);
		QViewSettings qSettings = (QViewSettings) question.getScreenType();
		int scrMode = question.getTypeIndex();
		LinkedList<IndexedVariable3> items;
		
		//assign characteristic groups to features:
		items = mainGroup.getValueLabels();
		IndexedVariable3 item;
		// Relies on there being at least as many characteristic groups as features, a mismatch the
		// constructor reports. Rendering again rewrites the same keys.
		for (int i = 0; i < items.size(); i++) {
			item = items.get(i);
			this.characteristicsByFeature.put(item, characteristicGroups.get(i));
		}

		//Renderiza el titulo
		boolean hasTitle = qSettings.isWriteTitle(scrMode);
		if (hasTitle) {
			linebuffer.addLine("  " + QuestionnaireView.wrapInTag(HTMLTools.HTMLTag.SPAN, titleText, HTMLTools.CSSClass.QTITLE) + "<br>\n");			
		}
		
		//get all items:
		Element2 curElement;
		DLFeature curFeature;
		List<DLFeature> allFeatures = new LinkedList<>();
		for (Element2 element : mainGroup.collectItems(qview.isIgnoreFilter(), labModel.getMaxLabels())) {
			curElement = element;
			item = (IndexedVariable3) curElement;
			int position = values.indexOf(new NumericValue(item.getIndex()));
			curFeature = new DLFeature(labName, item.getIndex(), item.getText(), openFeatureText, position);
			boolean selected = labModel.containsValue(new NumericValue(item.getIndex()));
			
			// Characteristics are collected only for selected features; unselected ones go out
			// with an empty list.
			if (selected) {
				ValueLabelGroup characteristicGroup = this.characteristicsByFeature.get(item);
				for (Element2 element2 : characteristicGroup.collectItems(qview.isIgnoreFilter(), labModel.getMaxLabels())) {
					Element2 curCharElement;
					IndexedVariable3 cItem; 
					curCharElement = element2;
					DLCharacteristic curChar;
					cItem = (IndexedVariable3) curCharElement;
					position = values.indexOf(new NumericValue(cItem.getIndex()));
					curChar = new DLCharacteristic(cItem.getIndex(), cItem.getText(), position);
					curFeature.addCharacteristic(curChar);
					// A selected characteristic value finishes the feature and becomes its result;
					// if several are selected, the last one collected is kept.
					if (labModel.containsValue(new NumericValue(cItem.getIndex()))) {
						curFeature.finish(true);
						curFeature.setResult(curChar);
					}
				}
				if (curFeature.isFinished()) {
					curFeature.clearCharacteristics();
				}					
			}	
			allFeatures.add(curFeature);
		}
		// Example output with maxClicks 3 and layout "3,2": "qDecisionLab.maxClicks = 3;" and
		// "qDecisionLab.layout = [3,2];" come before the create call.
		linebuffer.addLine("<script type='text/javascript'>");
		if (this.maxClicks != null) {
			linebuffer.addLine("  qDecisionLab.maxClicks = " + this.maxClicks + ";");
		}
		if (!layoutText.isEmpty()) {
			linebuffer.addLine("  qDecisionLab.layout = [" + this.layoutText + "];");
		}
		linebuffer.addLine("  qDecisionLab.create(" + DataUtils.toJson(allFeatures) + ");");
		linebuffer.addLine("</script>");
	}

	/**
	 * Writes nothing after the question.
	 */
	@Override
	public final void renderAfter(SurveyScriptCompiler qview, LineBuffer linebuffer) {

	}

	
	
}
