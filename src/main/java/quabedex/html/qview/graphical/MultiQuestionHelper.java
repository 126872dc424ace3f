/*
 * Generates the HTML hidden inputs and browser JavaScript for a multiple-choice question whose
 * answers are clickable button images. The constructor fixes per-question JavaScript names by
 * suffixing the element name. Callers then add items, emit a hidden input per button, write the
 * setup script, and finally write one of two event-binding scripts. The setup script declares
 * image tables, id and value arrays, counters, and the check, activate, deactivate, minimum and
 * maximum handler functions. The emitted functions share page-level state: the number of checked
 * buttons, a rank counter stored into hidden "hl_" inputs, and a flag telling whether a
 * single-type item is checked. A button's state is read from its image source, so the checked,
 * unchecked and inactive images for one value must differ.
 */
package quabedex.html.qview.graphical;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import quabedex.base.LineBuffer;
import quabedex.html.qview.HTMLTools.CSSClass;
import quabedex.html.qview.QuestionnaireView;

/**
 * Adds the ordered item list, the mode, the answer limit and the per-question script names to the
 * shared fields of HTMLGJSHelper.
 */
final class MultiQuestionHelper extends HTMLGJSHelper {
	
	/**
	 * Items added through addNormalItem, kept in insertion order; writeSetupScript turns this
	 * order into the ordered id and value arrays that the init function replays.
	 */
	private LinkedList<ChoiceItem> items;
	
	/**
	 * Either "deselect" or any other value, which the script treats as 'deactivate'; must not be
	 * null because writeSetupScript calls equals on it.
	 */
	private String mode;
	/**
	 * Upper bound on checked normal buttons; Integer.MAX_VALUE means no limit, and then neither
	 * the maximum handler nor its call is emitted.
	 */
	private int maxAnswers;
	
	/**
	 * Names of emitted JavaScript functions and variables, each a fixed prefix plus the element
	 * name, so several questions on one page do not collide.
	 */
	private String activateAllFn;
	private String checkFn;
	private String checkedCounterVar;
	private String checkSingleFn;
	private String checkValueFn;
	private String deactivateAllFn;
	private String handleDeactivateModeFn;
	private String handleMaxNumAnswersFn;
	private String orderedImgIds;
	private String orderedLabels;
	private String singleIsChecked;
	

	/**
	 * Copies the settings, then calls initIds before the name fields below are built. The element
	 * name is pasted into JavaScript identifiers, so it has to be usable inside one: element name
	 * q1 gives check_q1 and checkedCounter_q1.
	 */
	MultiQuestionHelper(String elementName, String inputSuffix, String imagePath,
			HashMap<Integer, String> checkedImages,
			HashMap<Integer, String> uncheckedImages,
			HashMap<Integer, String> inactiveImages,
			HashMap<Integer, String> previewImages, String mode, int labelCount,
			int maxAnswers) {
		this.elementName = elementName;
		this.labelPrefix = this.elementName;
		this.inputSuffix = inputSuffix;
		this.imagePath = imagePath;
		this.checkedImages = checkedImages;
		this.uncheckedImages = uncheckedImages;
		this.inactiveImages = inactiveImages;
		this.previewImages = previewImages;
		this.mode = mode;
		this.labelCount = labelCount;
		this.maxAnswers = maxAnswers;
		// Starts empty, so the click handlers emit no extra statement until a caller sets one.
		this.eventHandler = "";
		this.items = new LinkedList<ChoiceItem>();
		
		this.initIds();
		
		this.activateAllFn = new StringBuilder("activateAll_").append(this.elementName).toString();
		this.checkFn = new StringBuilder("check_").append(this.elementName).toString();
		this.checkedCounterVar = new StringBuilder("checkedCounter_").append(this.elementName).toString();
		this.checkSingleFn = new StringBuilder("checkSingle_").append(this.elementName).toString();
		this.checkValueFn = new StringBuilder("checkValue_").append(this.elementName).toString();
		this.deactivateAllFn = new StringBuilder("deactivateAll_").append(this.elementName).toString();
		this.handleDeactivateModeFn = new StringBuilder("handleDeactivateMode_").append(this.elementName).toString();
		this.handleMaxNumAnswersFn =  new StringBuilder("handleMaxNumAnswers_").append(this.elementName).toString();
		this.orderedImgIds = new StringBuilder("orderedImgIdArr_").append(this.elementName).toString();
		this.orderedLabels = new StringBuilder("orderedLValues_").append(this.elementName).toString();
		this.singleIsChecked = new StringBuilder("singleIsChecked_").append(this.elementName).toString();
	}

	/**
	 * Builds the hidden input that carries one button's submitted value and, for ranking, its
	 * rank. Priority names put the suffix before the value, others after it: element q1, suffix _s
	 * and value 3 give q1_s3 versus q1_3_s. The emitted scripts find this input as "hl_" plus the
	 * button image id, so idx must be that image id. With render false the value starts empty,
	 * which the scripts read as not checked.
	 */
	public final String buildHiddenInput(int buttonValue, boolean render,
			String idx, boolean isPriority) {
		StringBuilder b = new StringBuilder();
		String buttonName;
		
		if(isPriority){
			buttonName = new StringBuilder(String.valueOf(this.elementName)).append(this.inputSuffix).append(buttonValue).toString();
		}else{
			buttonName = new StringBuilder(String.valueOf(this.elementName)).append("_").append(buttonValue).append(this.inputSuffix).toString();
		}
		
		String id = new StringBuilder("hl_").append(idx).toString();
		
		String value = render ? String.valueOf(buttonValue) : "";
		
		// varname carries the label prefix, which the constructor sets to the element name; the
		// label attribute carries the button value.
		b.append("<input type=\"hidden\" qvariable qtype=\"multi\" varname=\"")
			.append(this.labelPrefix)
			.append("\" label=\"")
			.append(buttonValue)
			.append("\" name=\"")
			.append(buttonName)
			.append("\" id=\"")
			.append(id)
			.append("\" value=\"")
			.append(value)
			.append("\">");
		
		return b.toString();
	}


	/**
	 * Appends a NORMAL item to items, whose order drives the ordered arrays in the setup script;
	 * unlike addSingleItem it does not go through addLabel.
	 */
	public final void addNormalItem(String label, int value, boolean checked) {
		this.items.add(new ChoiceItem(value, label, LabelType.NORMAL, true));
	}

	/**
	 * Delegates to the inherited addLabel with the SINGLE type; labels of that type are what
	 * writeSetupScript puts into the single id and value arrays.
	 */
	public final void addSingleItem(String label, int value, boolean checked) {
		this.addLabel(label, value, checked, LabelType.SINGLE);
	}

	/**
	 * Emits, in order, the question slot and its minimum flag, the image tables, the id and value
	 * arrays, the counters and mode, and then the JavaScript functions. The event scripts written
	 * later reference these names, so this script has to run before them.
	 */
	public final void writeSetupScript(LineBuffer script) {
		// Takes the next index from the page-wide counter n, giving this question its own slot in
		// minValuesReached.
		script.addLine(new StringBuilder("    var ")
			.append(this.idName)
			.append(" = n++;")
			.toString()
		);
		
		// With no minimum the question starts as satisfied and no minimum handler is emitted;
		// otherwise it starts unsatisfied until the handler runs at startup.
		if(this.labelCount == 0){
			//allow 0 choices
			script.addLine(new StringBuilder("    minValuesReached[") //branch_?? division_?? allow page transition
					.append(this.idName)
					.append("] = true;")
					.toString());
		}else{
			script.addLine(new StringBuilder("    minValuesReached[") //branch_?? division_?? do not allow page transition
				.append(this.idName)
				.append("] = false;")
				.toString());
		}
		script.addLine("");
		
		script.addLine(
				new StringBuilder("    var ").append(this.buttonCheckedName).append(" = new Array();").toString()
			);
		script.addLine(
				new StringBuilder("    var ").append(this.buttonUncheckedName).append(" = new Array();").toString()
			);
		script.addLine(
				new StringBuilder("    var ").append(this.buttonInactiveName).append(" = new Array();").toString()
			);
		
		// Registers the three image tables under the element name in the shared QDot.buttons
		// object.
		script.addLine(
			String.format("    QDot.buttons.checked[\"%s\"] = %s;",
				this.elementName,this.buttonCheckedName
			)
		);
		script.addLine(
			String.format("    QDot.buttons.unchecked[\"%s\"] = %s;",
				this.elementName ,this.buttonUncheckedName
			)
		);
		script.addLine(
			String.format("    QDot.buttons.inactive[\"%s\"] = %s;",
				this.elementName ,this.buttonInactiveName
			)
		);
		
		StringBuilder buffer;
		// Each key is a label value; a null entry falls back to a default image, otherwise
		// imagePath is prefixed. Key 2 with file a.gif emits a line creating an Image at index 2
		// whose src is imagePath followed by a.gif. The JavaScript arrays are indexed by label
		// value, so the keys need not be contiguous.
		for(Integer key: this.checkedImages.keySet()){
			buffer = new StringBuilder();
			
			Object value = this.checkedImages.get(key);
			if(value == null){
				value = "./media/def_multi_button_checked.gif";
			}else{
				value = new StringBuilder(String.valueOf(this.imagePath)).append(value).toString();
			}
			
			buffer.append("    ").append(this.buttonCheckedName).append("[")
				.append(key).append("] = new Image(); ")
				.append(this.buttonCheckedName).append("[").append(key)
				.append("].src = \"").append(value).append("\";");
			
			script.addLine(buffer.toString());
		}
		
		// Same pattern for unchecked images, with its own default file.
		for(Integer key: this.uncheckedImages.keySet()){
			buffer = new StringBuilder();
			
			Object value = this.uncheckedImages.get(key);
			if(value == null){
				value = "./media/def_multi_button_unchecked.gif";
			}else{
				value = new StringBuilder(String.valueOf(this.imagePath)).append(value).toString();
			}
			
			buffer.append("    ").append(this.buttonUncheckedName).append("[")
				.append(key).append("] = new Image(); ")
				.append(this.buttonUncheckedName).append("[").append(key)
				.append("].src = \"").append(value).append("\";");
			script.addLine(buffer.toString());
		}
		
		// Same pattern for inactive images; the handlers compare image sources against these
		// tables to tell the three states apart.
		for(Integer key: this.inactiveImages.keySet()){
			buffer = new StringBuilder();
			
			Object value = this.inactiveImages.get(key);
			if(value == null){
				value = "./media/def_multi_button_inactive.gif";
			}else{
				value = new StringBuilder(String.valueOf(this.imagePath)).append(value).toString();
			}
			
			buffer.append("    ").append(this.buttonInactiveName).append("[")
				.append(key).append("] = new Image(); ")
				.append(this.buttonInactiveName).append("[").append(key)
				.append("].src = \"").append(value).append("\";");
			
			script.addLine(buffer.toString());
		}
		
		// Each array literal starts as an open prefix; elements are appended with a trailing comma
		// and space, which is stripped before closing.
		String imgIdArr = new StringBuilder("    var ").append(this.imgIdsName).append(" = new Array(").toString();
		String lValues = new StringBuilder("    var ").append(this.lvaluesName).append(" = new Array(").toString();
		String ordImgIds = new StringBuilder("    var ").append(this.orderedImgIds).append(" = new Array(").toString();
		String ordLabels = new StringBuilder("    var ").append(this.orderedLabels).append(" = new Array(").toString();
		String singleImgIds = new StringBuilder("    var ").append(this.sglImgIdsName).append(" = new Array(").toString();
		String singleLValues = new StringBuilder("    var ").append(this.slvaluesName).append(" = new Array(").toString();
		String mvalues = new StringBuilder("    var ").append(this.allValuesName).append(" = new Array(").toString();
		String mbuttonIds = new StringBuilder("    var ").append(this.allButtonIdsName).append(" = new Array(").toString();
		String mchecked = new StringBuilder("    var ").append(this.checkedName).append(" = new Array(").toString();
		
		// Walks the inherited labels. Every label goes into the all-values, all-ids and
		// checked-flag arrays, which the event scripts use to set initial images, and is also
		// sorted by type into the normal or single arrays the handlers loop over.
		Iterator iterator = this.labels.iterator();
		while(iterator.hasNext()){
			ChoiceItem i = (ChoiceItem) iterator.next();
			mvalues = mvalues.concat(new StringBuilder("\"").append(i.value).append("\", ").toString());
			mbuttonIds = mbuttonIds.concat(new StringBuilder("\"").append(i.id).append("\", ").toString());
			mchecked = mchecked.concat(new StringBuilder().append(i.checked).append(", ").toString());
			
			switch(i.labelType){
			case NORMAL:
				imgIdArr = imgIdArr.concat(new StringBuilder("\"").append(i.id).append("\", ").toString());
				lValues = lValues.concat(new StringBuilder("\"").append(i.value).append("\", ").toString());
				break;
			case SINGLE:
				singleImgIds = singleImgIds.concat(new StringBuilder("\"").append(i.id).append("\", ").toString());
				singleLValues = singleLValues.concat(new StringBuilder("\"").append(i.value).append("\", ").toString());
				break;
			}
		}
		
		
		// Only items added through addNormalItem appear in the ordered arrays, in insertion order;
		// init replays checked buttons in this order, so ranks are assigned the same way.
		for(ChoiceItem i : this.items){
			ordImgIds = ordImgIds.concat(new StringBuilder("\"").append(i.id).append("\", ").toString());
			ordLabels = ordLabels.concat(new StringBuilder("\"").append(i.value).append("\", ").toString());
		}
		
		// Removes the final ", " before closing. An empty list leaves "new Array(" unmatched by
		// the pattern and yields an empty array, "new Array();".
		imgIdArr = imgIdArr.replaceAll(", $", "").concat(");");
		lValues = lValues.replaceAll(", $", "").concat(");");
		ordImgIds = ordImgIds.replaceAll(", $", "").concat(");");
		ordLabels = ordLabels.replaceAll(", $", "").concat(");");
		singleImgIds = singleImgIds.replaceAll(", $", "").concat(");");
		singleLValues = singleLValues.replaceAll(", $", "").concat(");");
		mvalues = mvalues.replaceAll(", $", "").concat(");");
		mbuttonIds = mbuttonIds.replaceAll(", $", "").concat(");");
		mchecked = mchecked.replaceAll(", $", "").concat(");");
		
		script.addLine(imgIdArr);
		script.addLine(lValues);
		script.addLine(ordImgIds);
		script.addLine(ordLabels);
		script.addLine(singleImgIds);
		script.addLine(singleLValues);
		script.addLine(mvalues);
		script.addLine(mbuttonIds);
		script.addLine(mchecked);
		
		// Three counters: the single flag (0 or 1), the number of currently checked buttons, and a
		// rank counter that the emitted code only ever increments and writes into hidden inputs.
		script.addLine(new StringBuilder("    var ")
			.append(this.singleIsChecked)
			.append(" = 0;")
			.toString()
			);
		script.addLine(new StringBuilder("    var ")
			.append(this.numCheckedName)
			.append(" = 0;")
			.toString()
			);
		script.addLine(new StringBuilder("    var ")
			.append(this.checkedCounterVar)
			.append(" = 0;")
			.toString()
			);
		
		// Any mode other than deselect is emitted as 'deactivate'.
		if(this.mode.equals("deselect")){
			script.addLine(new StringBuilder("    var ")
				.append(this.modeName)
				.append(" = 'deselect';")
				.toString()
			);
		}else{
			script.addLine(new StringBuilder("    var ")
				.append(this.modeName)
				.append(" = 'deactivate';")
				.toString()
			);
		}
		script.addLine("");
		
	
		// Toggle function. An unchecked button becomes checked, raises both counters and stores
		// the new rank in its hidden input; a checked one becomes unchecked, clears its rank and
		// lowers the count; any other image, such as inactive, is left alone, which is how
		// disabled buttons ignore clicks. Example: checking A then B gives ranks 1 and 2;
		// unchecking A clears its rank, B keeps 2, and the next check gets 3.
		script.addLine(new StringBuilder("    function ")
			.append(this.checkFn)
			.append("(imgId, val){")
			.toString()
		);
		script.addLine("      var b = document.getElementById(imgId);");
		script.addLine(new StringBuilder("      if(b.src == ")
			.append(this.buttonUncheckedName).append("[val].src){")
			.toString()
		);

		script.addLine(new StringBuilder("        b.src = ").append(this.buttonCheckedName).append("[val].src;").toString());
		script.addLine("        b.setAttribute('checked', '');");
		script.addLine(new StringBuilder("        ").append(this.numCheckedName).append("++;").toString());
		script.addLine(new StringBuilder("        ").append(this.checkedCounterVar).append("++;").toString());
		//ranking
		script.addLine(new StringBuilder("        document.getElementById(\"hl_\"+imgId).value = ").append(this.checkedCounterVar).append(";").toString());
		script.addLine(new StringBuilder("      }")
				.append("else if(document.getElementById(imgId).src == ")
				.append(this.buttonCheckedName).append("[val].src){")
				.toString()
			);
		
		script.addLine(new StringBuilder("        b.src = ").append(this.buttonUncheckedName).append("[val].src;").toString());
		script.addLine("        b.removeAttribute('checked');");
		//ranking
		script.addLine("        document.getElementById(\"hl_\"+imgId).value = \"\";");
		script.addLine(new StringBuilder("        ").append(this.numCheckedName).append("--;").toString());
		script.addLine("      }else{ // not activated");
		script.addLine("        ;");
		script.addLine("      }");
		
		// The minimum and maximum handlers are called after each toggle only under the same
		// conditions that decide whether they are emitted below.
		if(this.labelCount != 0){
			script.addLine(new StringBuilder("      ").append(this.handleMinNumAnswersName).append("();").toString());
		}
		
		if(this.maxAnswers != Integer.MAX_VALUE){
			script.addLine(new StringBuilder("      ").append(this.handleMaxNumAnswersFn).append("();").toString());
		}
		
		script.addLine("    }");
		script.addLine("");
		
		// Entry point for normal buttons: deselect mode resets the singles first, deactivate mode
		// toggles first and then lets the count decide whether singles stay enabled.
		script.addLine(new StringBuilder("    function ")
			.append(this.checkValueFn)
			.append("(imgId, val){")
			.toString());
		
		// In deselect mode the single flag is cleared and every single button is reset to
		// unchecked with its rank cleared before the toggle.
		script.addLine(new StringBuilder("      if(")
			.append(this.modeName)
			.append(" == 'deselect'){")
			.toString());

		script.addLine(new StringBuilder("        ")
			.append(this.singleIsChecked)
			.append(" = 0;")
			.toString());
		
		script.addLine(new StringBuilder("        for(var i=0; i<")
			.append(this.sglImgIdsName)
			.append(".length; i++){")
			.toString());
		
		script.addLine(new StringBuilder("          var b = document.getElementById(")
			.append(this.sglImgIdsName)
			.append("[i]);")
			.toString()
			);
		// Only singles that were checked lower the count, so it still matches the number of
		// checked buttons after the reset.
		script.addLine(new StringBuilder("          if(b.src == ").append(this.buttonCheckedName)
				.append("[").append(this.slvaluesName)
				.append("[i]].src)").toString());
		script.addLine(new StringBuilder("            ").append(this.numCheckedName).append("--;").toString());
		script.addLine(new StringBuilder("          b.src = ").append(this.buttonUncheckedName)
				.append("[").append(this.slvaluesName).append("[i]].src;").toString());
		script.addLine("          b.removeAttribute('checked');");
		script.addLine(new StringBuilder("          document.getElementById(\"hl_\"+")
				.append(this.sglImgIdsName).append("[i]).value = \"\";").toString());
		
		script.addLine("        }");
		
		// The toggle runs after the reset, so the minimum and maximum handlers it calls see the
		// corrected count.
		script.addLine(new StringBuilder("        ").append(this.checkFn).append("(imgId, val);").toString());
		script.addLine("      }else{");
		script.addLine(new StringBuilder("        ").append(this.checkFn).append("(imgId, val);").toString());
		// Runs after the toggle so it sees the updated count.
		script.addLine(new StringBuilder("        ").append(this.handleDeactivateModeFn).append("();").toString());
		script.addLine("      }");
		
		script.addLine("    }");
		script.addLine("");
		
		// Entry point for single buttons; an inactive one ignores the click. If a single is
		// already checked, clicking that one leaves it unchecked and clicking another makes the
		// new one the checked single. If none is checked, the other buttons are reset (deselect)
		// or made inactive (deactivate), and the flag is set before the toggle so the minimum
		// handler already sees it.
		script.addLine(new StringBuilder("    function ")
			.append(this.checkSingleFn).append("(imgId, val){")
			.toString());
		script.addLine("      var b = document.getElementById(imgId);");
		script.addLine(new StringBuilder("      if(b.src != ").append(this.buttonInactiveName).append("[val].src){")
				.toString());
		script.addLine(new StringBuilder("        if(").append(this.singleIsChecked).append(" == 1){")
				.toString());
		
		script.addLine(new StringBuilder("          if(b.src == ").append(this.buttonCheckedName).append("[val].src){")
				.toString());
		
		// activateAll zeroes the count and flag; the two toggles then check and uncheck, so the
		// count ends at zero while the rank counter still advances by one.
		script.addLine(new StringBuilder("            ").append(this.activateAllFn).append("();").toString());
		script.addLine(new StringBuilder("            ").append(this.checkFn).append("(imgId, val);").toString());
		script.addLine(new StringBuilder("            ").append(this.checkFn).append("(imgId, val);").toString());
		script.addLine("          }else{");
		
		script.addLine(new StringBuilder("            ").append(this.activateAllFn).append("();").toString());
		script.addLine(new StringBuilder("            ").append(this.checkFn).append("(imgId, val);").toString());
		script.addLine(new StringBuilder("            ").append(this.singleIsChecked).append(" = 1;").toString());
		script.addLine("          }");
		
		script.addLine("        }else{");
		
		script.addLine(new StringBuilder("          if(").append(this.modeName).append(" == 'deselect')").toString());
		script.addLine(new StringBuilder("            ").append(this.activateAllFn).append("();").toString());
		script.addLine("          else");
		script.addLine(new StringBuilder("            ").append(this.deactivateAllFn).append("();").toString());
		
		// The button is forced to the unchecked image first because deactivateAll may have made it
		// inactive, and check only acts on unchecked or checked sources.
		script.addLine(new StringBuilder("          b.src = ").append(this.buttonUncheckedName).append("[val].src;").toString());
		script.addLine("          b.removeAttribute('checked');");
		
		script.addLine(new StringBuilder("          ").append(this.singleIsChecked).append(" = 1;").toString());
		script.addLine(new StringBuilder("          ").append(this.checkFn).append("(imgId, val);").toString());
		
		script.addLine("        }");
		
		script.addLine("      }");
		script.addLine("    }");
		script.addLine("");
		
		// Makes every normal and single button inactive, clears all hidden ranks and zeroes the
		// count and flag; used when a single is chosen in deactivate mode.
		script.addLine(new StringBuilder("    function ").append(this.deactivateAllFn).append("(){").toString());
		script.addLine(new StringBuilder("      ").append(this.singleIsChecked).append(" = 0;").toString());
		script.addLine(new StringBuilder("      ").append(this.numCheckedName).append(" = 0;").toString());
		script.addLine(new StringBuilder("      for(var i=0; i<").append(this.imgIdsName).append(".length; i++){").toString());
		script.addLine(new StringBuilder("        var b = document.getElementById(").append(this.imgIdsName).append("[i]);").toString());
		script.addLine(new StringBuilder("        b.src = ").append(this.buttonInactiveName).append("[").append(this.lvaluesName).append("[i]].src;").toString());
		script.addLine("        b.removeAttribute('checked');");
		//ranking
		script.addLine(new StringBuilder("        document.getElementById(\"hl_\"+").append(this.imgIdsName).append("[i]).value = \"\";").toString());
		script.addLine("      }");
		script.addLine(new StringBuilder("      for(var i=0; i<").append(this.sglImgIdsName).append(".length; i++){").toString());
		script.addLine(new StringBuilder("        var b = document.getElementById(").append(this.sglImgIdsName).append("[i]);").toString());
		script.addLine(new StringBuilder("        b.src = ").append(this.buttonInactiveName).append("[").append(this.slvaluesName).append("[i]].src;").toString());
		script.addLine("        b.removeAttribute('checked');");
		//ranking
		script.addLine(new StringBuilder("        document.getElementById(\"hl_\"+").append(this.sglImgIdsName).append("[i]).value = \"\";").toString());
		script.addLine("      }");
		script.addLine("    }");
		script.addLine("");
		
		// Resets every button to unchecked and clears ranks, count and flag, but skips buttons
		// carrying the QDot deactivated class so they keep their current image.
		script.addLine(new StringBuilder("    function ").append(this.activateAllFn).append("(){").toString());
		script.addLine(new StringBuilder("      ").append(this.singleIsChecked).append(" = 0;").toString());
		script.addLine(new StringBuilder("      ").append(this.numCheckedName).append(" = 0;").toString());
		
		script.addLine(new StringBuilder("      for(var i=0; i<").append(this.imgIdsName).append(".length; i++){").toString());
		script.addLine(new StringBuilder("        var b = document.getElementById(").append(this.imgIdsName).append("[i]);").toString());
		script.addLine("        if(!$(b).hasClass(QDot.buttons.cssDeactivated)){");
		script.addLine(new StringBuilder("          b.src = ").append(this.buttonUncheckedName).append("[").append(this.lvaluesName).append("[i]].src;").toString());
		script.addLine("          b.removeAttribute('checked');");
		//ranking
		script.addLine(new StringBuilder("          document.getElementById(\"hl_\"+").append(this.imgIdsName).append("[i]).value = \"\";").toString());
		script.addLine("        }");
		script.addLine("      }");
		script.addLine(new StringBuilder("      for(var i=0; i<").append(this.sglImgIdsName).append(".length; i++){").toString());
		script.addLine(new StringBuilder("        var b = document.getElementById(").append(this.sglImgIdsName).append("[i]);").toString());
		script.addLine("        if(!$(b).hasClass(QDot.buttons.cssDeactivated)){");
		script.addLine(new StringBuilder("          b.src = ").append(this.buttonUncheckedName).append("[").append(this.slvaluesName).append("[i]].src;").toString());
		script.addLine("          b.removeAttribute('checked');");
		//ranking
		script.addLine(new StringBuilder("          document.getElementById(\"hl_\"+").append(this.sglImgIdsName).append("[i]).value = \"\";").toString());
		script.addLine("        }");
		script.addLine("      }");
		script.addLine("    }");
		script.addLine("");
		
		// Deactivate-mode rule for single buttons: while any button is checked and no single is
		// among them, singles are shown inactive; once the count drops to zero they are shown
		// unchecked again. Example: checking one normal button disables all singles, and
		// unchecking it re-enables them.
		script.addLine(new StringBuilder("    function ").append(this.handleDeactivateModeFn).append("(){").toString());
		script.addLine("      var count = 0;");
		script.addLine(new StringBuilder("      if(").append(this.numCheckedName).append(" > 0){").toString());
		script.addLine(new StringBuilder("        for(var i=0; i<").append(this.sglImgIdsName).append(".length; i++){").toString());
		script.addLine(new StringBuilder("          if(document.getElementById(").append(this.sglImgIdsName).append("[i]).src == ").append(this.buttonCheckedName).append("[").append(this.slvaluesName).append("[i]].src)").toString());
		script.addLine("            count++;");
		script.addLine("        }");
		script.addLine("        if(count == 0){");
		script.addLine(new StringBuilder("          for(var i=0; i<").append(this.sglImgIdsName).append(".length; i++){").toString());
		script.addLine(new StringBuilder("            var b = document.getElementById(").append(this.sglImgIdsName).append("[i]);").toString());
		script.addLine(new StringBuilder("            b.src = ").append(this.buttonInactiveName).append("[").append(this.slvaluesName).append("[i]].src;").toString());
		script.addLine("            b.removeAttribute('checked');");
		script.addLine("          }");
		script.addLine("        }");
		script.addLine("      }else{");
		script.addLine(new StringBuilder("        for(var i=0; i<").append(this.sglImgIdsName).append(".length; i++){").toString());
		script.addLine(new StringBuilder("          var b = document.getElementById(").append(this.sglImgIdsName).append("[i]);").toString());
		script.addLine(new StringBuilder("          b.src = ").append(this.buttonUncheckedName).append("[").append(this.slvaluesName).append("[i]].src;").toString());
		script.addLine("          b.removeAttribute('checked');");
		script.addLine("        }");
		script.addLine("      }");
		script.addLine("    }");
		script.addLine("");
		
		// Rebuilds script state from the images set at load. A checked single is counted and its
		// hidden value read, then all buttons are reset and checkSingle replays the click so the
		// mode rules apply.
		script.addLine(new StringBuilder("    function ").append(this.initName).append("(){").toString());
		script.addLine(new StringBuilder("      for(var i=0; i<").append(this.sglImgIdsName).append(".length; i++){").toString());
		script.addLine(new StringBuilder("        if(document.getElementById(").append(this.sglImgIdsName).append("[i]).src == ").append(this.buttonCheckedName).append("[").append(this.slvaluesName).append("[i]].src){").toString());
		script.addLine(new StringBuilder("          ").append(this.numCheckedName).append("++;").toString());
		script.addLine(new StringBuilder("          ").append(this.singleIsChecked).append(" = 1;").toString());
		//ranking
		script.addLine(new StringBuilder("          sval = document.getElementById(\"hl_\"+").append(this.sglImgIdsName).append("[i]).value;").toString());
		script.addLine(new StringBuilder("          ").append(this.activateAllFn).append("();").toString());
		script.addLine(new StringBuilder("          ").append(this.checkSingleFn)
				.append("(").append(this.sglImgIdsName).append("[i], sval);").toString());
		script.addLine("        }");
		script.addLine("      }");
		// Only when no single was checked, checked normal buttons are replayed in insertion order.
		// Each is counted, then checkValue runs twice: the first call unchecks it and the second
		// checks it again, so ranks are handed out 1, 2, 3 in that order.
		script.addLine(new StringBuilder("      if(").append(this.singleIsChecked).append(" == 0){").toString());
		script.addLine(new StringBuilder("        for(var i=0; i<").append(this.orderedImgIds).append(".length; i++){").toString());
		script.addLine(new StringBuilder("          if(document.getElementById(").append(this.orderedImgIds).append("[i]).src == ").append(this.buttonCheckedName).append("[").append(this.orderedLabels).append("[i]].src){").toString());
		script.addLine(new StringBuilder("            ").append(this.numCheckedName).append("++;").toString());
		//ranking
		script.addLine(new StringBuilder("            val = document.getElementById(\"hl_\"+").append(this.orderedImgIds).append("[i]).value;").toString());
		script.addLine(new StringBuilder("            ").append(this.checkValueFn).append("(").append(this.orderedImgIds).append("[i], val);").toString());
		script.addLine(new StringBuilder("            ").append(this.checkValueFn).append("(").append(this.orderedImgIds).append("[i], val);").toString());
		script.addLine("          }");
		script.addLine("        }");
		script.addLine("      }");
		script.addLine("    }");
		script.addLine("");
		
		// Minimum handler, emitted only when a minimum is set. A checked single always satisfies
		// it; otherwise the count must reach labelCount. With labelCount 2, one checked button
		// leaves the flag false and two set it true. handleContinueButton is then called so the
		// page reacts to the flag.
		if(this.labelCount != 0){
			script.addLine(new StringBuilder("    function ")
				.append(this.handleMinNumAnswersName)
				.append("(){")
				.toString());
			
			script.addLine(new StringBuilder("      if(")
					.append(this.singleIsChecked)
					.append("){")
					.toString());
			
			script.addLine(new StringBuilder("        minValuesReached["). //branch_?? division_?? allow page transition
				append(this.idName) 
				.append("] = true;")
				.toString());

			script.addLine("      }else{");
			script.addLine(new StringBuilder("        if(").append(this.numCheckedName)
					.append(" >= ").append(this.labelCount).append("){").toString());
			//branch_?? division_?? allow page transition
			script.addLine(new StringBuilder("          minValuesReached[").append(this.idName).append("] = true;").toString());
			script.addLine("        }else{");
			//branch_?? division_?? do not allow page transition
			script.addLine(new StringBuilder("          minValuesReached[").append(this.idName).append("] = false;").toString());
			script.addLine("        }");
			script.addLine("      }");
			script.addLine("      handleContinueButton();");
			script.addLine("    }");
			script.addLine("");
		}
		
		// Maximum handler, emitted only for a finite limit and doing nothing while a single is
		// checked. Below the limit every normal button without a rank is shown unchecked; at or
		// above it those buttons are shown inactive, so check ignores further clicks on them. With
		// limit 2 and two buttons checked, the rest become inactive.
		if(this.maxAnswers != Integer.MAX_VALUE){
			
			script.addLine(new StringBuilder("    function ")
					.append(this.handleMaxNumAnswersFn)
					.append("(){")
					.toString());
			
				script.addLine(new StringBuilder("      if(")
						.append(this.singleIsChecked)
						.append("){")
						.toString());
				
				script.addLine("        ;"
						);
				
				script.addLine("      }else{");
				script.addLine(new StringBuilder("        if(").append(this.numCheckedName)
						.append(" < ").append(this.maxAnswers).append("){").toString());
				
				script.addLine(new StringBuilder("          for(var i=0; i<").append(this.imgIdsName).append(".length; i++){").toString());
				// A non-empty hidden value marks a checked button here, since check writes a rank
				// on checking and clears it on unchecking; checked buttons are never changed by
				// this handler.
				script.addLine(new StringBuilder("            if(document.getElementById(\"hl_\"+").append(this.imgIdsName).append("[i]).value == \"\"){").toString());
				script.addLine(new StringBuilder("              var b = document.getElementById(").append(this.imgIdsName).append("[i]);").toString());
				script.addLine(new StringBuilder("              b.src = ").append(this.buttonUncheckedName).append("[").append(this.lvaluesName).append("[i]].src;").toString());
				script.addLine("              b.removeAttribute('checked');");
				script.addLine("            }");
				script.addLine("          }");
				script.addLine("        }else{");
				script.addLine(new StringBuilder("          for(var i=0; i<").append(this.imgIdsName).append(".length; i++){").toString());
				script.addLine(new StringBuilder("            if(document.getElementById(\"hl_\"+").append(this.imgIdsName).append("[i]).value == \"\"){").toString());
				script.addLine(new StringBuilder("              var b = document.getElementById(").append(this.imgIdsName).append("[i]);").toString());
				script.addLine(new StringBuilder("              b.src = ").append(this.buttonInactiveName).append("[").append(this.lvaluesName).append("[i]].src;").toString());
				script.addLine("              b.removeAttribute('checked');");
				script.addLine("            }");
				script.addLine("          }");
				script.addLine("        }");

				script.addLine("      }");
			
			script.addLine("    }");
			script.addLine("");
			
		}
		
		// Startup runs the minimum handler first so the flag reflects the initial state even when
		// nothing is checked, then init rebuilds the counters.
		script.addLine(new StringBuilder("    function ").append(this.startupName).append("(){").toString());
		if(this.labelCount != 0){
			script.addLine(new StringBuilder("      ").append(this.handleMinNumAnswersName).append("();").toString());
		}
		script.addLine(new StringBuilder("      ").append(this.initName).append("();").toString());
		script.addLine("    }");
	}

	/**
	 * Writes the event script for buttons laid out as labelled cells: it sets each button's image
	 * from its checked flag, wires hover highlighting and clicks on elements sharing a cell's
	 * name, then adds previews, the open-label setup and the continue call.
	 */
	public final void writeMultiScript(LineBuffer output) {
		output.addLine("  <script type=\"text/javascript\">");
		
		//set default button style, initialize checkbox
		output.addLine(new StringBuilder("    for(var i=0; i<").append(this.allButtonIdsName).append(".length; i++){").toString());
		// idx is the label value, which indexes the image tables, while i indexes the parallel id
		// and flag arrays.
		output.addLine(new StringBuilder("      var idx = ").append(this.allValuesName).append("[i];").toString());
		output.addLine(new StringBuilder("      var c = ").append(this.checkedName).append("[i];").toString());
		output.addLine(new StringBuilder("      var bSrc = c?").append(this.buttonCheckedName).append("[idx].src:").append(this.buttonUncheckedName).append("[idx].src;").toString());
		output.addLine(new StringBuilder("      var $b = jQuery(\"#\"+").append(this.allButtonIdsName).append("[i]).attr('src', bSrc);").toString());
		output.addLine("      if(c) $b.attr('checked', '');");
		output.addLine("    }");
		
		// Row classes cycle with the index: with rowClassCount 3 the rows get suffixes 1, 2, 3, 1,
		// and so on, appended to the row class name.
		if(this.rowClassCount > 0){
			output.addLine(new StringBuilder("    for(var i=0; i<").append(this.allButtonIdsName).append(".length; i++){").toString());
			output.addLine(new StringBuilder("      jQuery('[name=\"id_").append(this.elementName).append("' +").append(this.allValuesName).append("[i]+ '\"]').addClass(\"").append(QuestionnaireView.cssClassNames(CSSClass.QROWCLASS)).append("\"+(i%").append(this.rowClassCount).append("+1));").toString());
			output.addLine("    }");
		}
		
		// For each button cell of this question, all elements with the same name attribute
		// highlight together. Clicks are bound to the checkable ones if any exist, otherwise to
		// all same-named elements; both sets exclude open cells.
		output.addLine(new StringBuilder("    jQuery('.").append(this.elementName).append(".").append(QuestionnaireView.cssClassNames(CSSClass.QBUTTONCELL)).append("').each( function(index){").toString());
		output.addLine(new StringBuilder("      var checkables = jQuery('[name=\"'+jQuery(this).attr(\"name\")+'\"]').filter('.").append(QuestionnaireView.cssClassNames(CSSClass.CHECKABLE)).append("').not('.").append(QuestionnaireView.cssClassNames(CSSClass.QOPENCELL)).append("');").toString());
		output.addLine(new StringBuilder("      var equalNames = jQuery('[name=\"'+jQuery(this).attr(\"name\")+'\"]').not('.").append(QuestionnaireView.cssClassNames(CSSClass.QOPENCELL)).append("');").toString());
		output.addLine("      jQuery.each(equalNames, function() {");
		output.addLine("        jQuery(this).mouseover( function(){");
		output.addLine(new StringBuilder("          jQuery('[name=\"'+jQuery(this).attr(\"name\")+'\"]').addClass(\"").append(QuestionnaireView.cssClassNames(CSSClass.QHIGHLIGHT)).append("\");").toString());
		output.addLine("        }).mouseout( function(){");
		output.addLine(new StringBuilder("          jQuery('[name=\"'+jQuery(this).attr(\"name\")+'\"]').removeClass(\"").append(QuestionnaireView.cssClassNames(CSSClass.QHIGHLIGHT)).append("\");").toString());
		output.addLine("        });");
		output.addLine("      });");
		output.addLine("      if(checkables.length > 0){ equalNames = checkables; }");
		output.addLine("      jQuery.each(equalNames, function() {");
		output.addLine(new StringBuilder("        jQuery(this).").append(this.mouseEvent).append("( function(){").toString());
		// Derives the image id and label from the name: element q1 and name id_q13 give bid
		// id_q1_bi3 and label 3.
		output.addLine(new StringBuilder("          var bid = jQuery(this).attr(\"name\").replace('id_").append(this.elementName).append("', 'id_").append(this.elementName).append("_bi');").toString());
		output.addLine("          var $button = $('#'+bid);");
		// Buttons with the qbuttondeactivated class ignore clicks before any handler runs.
		output.addLine("          if($button.hasClass('qbuttondeactivated')) return;");
		output.addLine(new StringBuilder("          var label = jQuery(this).attr(\"name\").replace('id_").append(this.elementName).append("', '');").toString());
		// Membership in the single id array decides which entry point handles the click.
		output.addLine(new StringBuilder("          if(jQuery.inArray(bid, ").append(this.sglImgIdsName).append(") >= 0){").toString());
		output.addLine(new StringBuilder("            ").append(this.checkSingleFn).append("(bid, label);").toString());
		output.addLine("          }else{");
		output.addLine(new StringBuilder("            ").append(this.checkValueFn).append("(bid, label);").toString());
		output.addLine("          }");
		// When the inherited multiSelect is set, QDot.openlabels.onButton is called with the
		// element name after each click.
		if(multiSelect){
			output.addLine(new StringBuilder("          QDot.openlabels.onButton('").append(this.elementName).append("', 'multiq');").toString());
		}
		// A caller-set handler statement is pasted verbatim at the end of the click function.
		if(this.eventHandler.length() > 0){
			output.addLine(new StringBuilder("          ").append(this.eventHandler).toString());
		}
		output.addLine("        });");
		output.addLine("      });");
		output.addLine("    });");
		
		//handle mouseover previews
		if(!this.previewImages.isEmpty()){
			// Only entries with a non-null image get a preview Image and hover bindings; the
			// target id id_<element>_bi<key> has the same form as the image ids the click handler
			// derives.
			output.addLine(new StringBuilder("    var ").append(this.buttonPreviewName).append(" = new Array();").toString());
			
			String buttonId;
			for(Integer i : this.previewImages.keySet()){
				buttonId = null;
				
				Object value = this.previewImages.get(i);
				if(value != null){
					value = new StringBuilder(String.valueOf(this.imagePath)).append(this.previewImages.get(i)).toString();
					buttonId = new StringBuilder("id_").append(this.elementName).append("_bi").append(i).toString();
					output.addLine(new StringBuilder("    ").append(this.buttonPreviewName).append("[").append(i).append("] = new Image(); ").append(this.buttonPreviewName).append("[").append(i).append("].src = \"").append(value).append("\";").toString());
				}
				if(buttonId != null){
					output.addLine(new StringBuilder("    jQuery(\"#").append(buttonId).append("\").mouseover(function(event) {").toString());
					output.addLine(new StringBuilder("      mouseOverPreview(event, \"").append(value).append("\");").toString());
					output.addLine("    }).mouseout(function(){");
					output.addLine("      mouseOutPreview('mouseOverLayer');");
					output.addLine("    });");
				}
			}
		}
		
		// With multiSelect set, the open-label helper is initialised for this element once the
		// bindings are in place.
		if(this.multiSelect){
			output.addLine(new StringBuilder("    QDot.openlabels.init('").append(this.elementName).append("', 'multiq');").toString());
		}
		
		// The startup function name declared by the setup script goes to
		// SliderHtmlBuilder.buildContinueCall, and the resulting line is emitted last.
		output.addLine(SliderHtmlBuilder.buildContinueCall(this.startupName));
		output.addLine("  </script>");
	}

	/**
	 * Writes the event script for buttons in a grid. Images are initialised as in
	 * writeMultiScript, but hover and click are bound to each image's parent cell, and the label
	 * is taken from the image id.
	 */
	public final void writeSingleScript(LineBuffer output) {
		output.addLine("  <script type=\"text/javascript\">");
		
		//set default button style, initialize checkbox
		output.addLine(new StringBuilder("    for(var i=0; i<").append(this.allButtonIdsName).append(".length; i++){").toString());
		output.addLine(new StringBuilder("      var idx = ").append(this.allValuesName).append("[i];").toString());
		output.addLine(new StringBuilder("      var c = ").append(this.checkedName).append("[i];").toString());
		output.addLine(new StringBuilder("      var bSrc = c?").append(this.buttonCheckedName).append("[idx].src:").append(this.buttonUncheckedName).append("[idx].src;").toString());
		output.addLine(new StringBuilder("      var $b = jQuery(\"#\"+").append(this.allButtonIdsName).append("[i]).attr('src', bSrc);").toString());
		output.addLine("      if(c) $b.attr('checked', '');");
		output.addLine("    }");
		
		//highlight rows/cols
		output.addLine(new StringBuilder("    for(var i=0; i<").append(this.allButtonIdsName).append(".length; i++){").toString());
		output.addLine(new StringBuilder("      jQuery(\"#\"+").append(this.allButtonIdsName).append("[i]).parent()").toString());
		output.addLine("        .mouseover( function(){");
		output.addLine(new StringBuilder("          jQuery(this).addClass(\"").append(QuestionnaireView.cssClassNames(CSSClass.QHIGHLIGHT)).append("\");").toString());
		//do not highlight grid headers
		if(this.gridType.equals("row")){
			// For row grids the sibling cells are highlighted too, except spacing, label, item and
			// header cells; gridType must not be null because equals is called on it.
			output.addLine(new StringBuilder("          jQuery(this).siblings().not('.").append(QuestionnaireView.cssClassNames(CSSClass.QGRIDSPACING)).append(", .").append(QuestionnaireView.cssClassNames(CSSClass.QTEXTLABELCELL)).append(", .").append(QuestionnaireView.cssClassNames(CSSClass.QTEXTITEMCELL)).append(", .").append(QuestionnaireView.cssClassNames(CSSClass.QGRIDHEADER)).append("').addClass(\"").append(QuestionnaireView.cssClassNames(CSSClass.QHIGHLIGHT)).append("\");").toString());
		}
		output.addLine("        })");
		output.addLine("        .mouseout( function(){");
		output.addLine(new StringBuilder("          jQuery(this).removeClass(\"").append(QuestionnaireView.cssClassNames(CSSClass.QHIGHLIGHT)).append("\");").toString());
		//do not highlight grid headers
		if(this.gridType.equals("row")){
			output.addLine(new StringBuilder("          jQuery(this).siblings().not('.").append(QuestionnaireView.cssClassNames(CSSClass.QGRIDSPACING)).append(", .").append(QuestionnaireView.cssClassNames(CSSClass.QTEXTLABELCELL)).append(", .").append(QuestionnaireView.cssClassNames(CSSClass.QTEXTITEMCELL)).append(", .").append(QuestionnaireView.cssClassNames(CSSClass.QGRIDHEADER)).append("').removeClass(\"").append(QuestionnaireView.cssClassNames(CSSClass.QHIGHLIGHT)).append("\");").toString());
		}
		output.addLine("        })");
		// The click event name comes from the inherited mouseEvent, as in writeMultiScript.
		output.addLine(new StringBuilder("        .").append(this.mouseEvent).append("( function(){").toString());
		output.addLine("          var bid = jQuery(this).children('img').attr(\"id\");");
		output.addLine("          var $button = $('#'+bid);");
		output.addLine("          if($button.hasClass('qbuttondeactivated')) return;");
		// The greedy pattern removes everything through the last underscore, so id_q1_bi3 gives
		// label 3; a label containing an underscore would be cut short.
		output.addLine("          var label = bid.replace(/.*_/, '');");
		output.addLine(new StringBuilder("          if(jQuery.inArray(bid, ").append(this.sglImgIdsName).append(") >= 0){").toString());
		output.addLine(new StringBuilder("            ").append(this.checkSingleFn).append("(bid, label);").toString());
		output.addLine("          }else{");
		output.addLine(new StringBuilder("            ").append(this.checkValueFn).append("(bid, label);").toString());
		output.addLine("          }");
		if(this.eventHandler.length() > 0){
			output.addLine(new StringBuilder("          ").append(this.eventHandler).toString());
		}
		output.addLine("        }");
		output.addLine("      );");
		output.addLine("    }");
		
		output.addLine(SliderHtmlBuilder.buildContinueCall(this.startupName));
		
		output.addLine("  </script>");
	}
	

}
