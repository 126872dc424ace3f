/*
 * Builds the jQuery UI slider script for one "distribute an amount" question and holds static
 * helpers shared by the graphical question views. Callers create a builder with the question name,
 * then add one answer, limit, step and preset per slider in the same order, since these lists are
 * matched by position. writeSliderScript then emits the script. It declares per-question arrays
 * and helper functions, one slider per answer, and an unspecify toggle. writeSummaryScript is
 * meant to run after it, because it reuses the arrays and the decimals value that
 * writeSliderScript leaves behind. The static methods build related snippets and maps and do not
 * use builder state.
 */
package quabedex.html.qview.graphical;

import java.util.HashMap;
import java.util.LinkedList;

import quabedex.base.LineBuffer;
import quabedex.base.NumFormat;
import quabedex.base.NumericValue;
import quabedex.base.IndexedVariable3;
import quabedex.html.qview.HTMLTools.CSSClass;
import quabedex.html.qview.QViewSettings;
import quabedex.html.qview.QuestionnaireView;
import quabedex.html.qview.graphical.HTMLGDefault.HTMLGProperties;

/**
 * Collects per-answer slider settings and writes them out as script lines through a LineBuffer.
 * Instances are not reset, so each one should serve a single question.
 */
public class SliderHtmlBuilder {
  private String questionName;
  private String changeMode;
  /**
   * Answers, limits, steps and presets are parallel lists read by position c, so each list needs
   * at least as many entries as there are answers.
   */
  private LinkedList<IndexedVariable3> answers;
  private LinkedList<NumericValue> limits;
  private LinkedList<Double> steps;
  private LinkedList<Boolean> presets;
  /**
   * When true, every slider gets the jQuery UI option range "min", which fills the track from the
   * minimum up to the handle.
   */
  private boolean rangeMin;
  private boolean showHandleValue;
  /**
   * Target amount in unscaled units. When null, each slider's own scaled maximum serves as the
   * limit in the change handlers.
   */
  private Double total;
  /**
   * Maps an answer index to an image source. The emitted button arrays are indexed by these keys,
   * so the keys must match the answer indices used in element ids.
   */
  private HashMap<Integer, String> checkedImages;
  private HashMap<Integer, String> uncheckedImages;
  /**
   * Number of alternating row classes used by writeSummaryScript. At 0 or below, no row classes
   * are written.
   */
  private int rowCount;
  
  /**
   * Overwritten for every answer in writeSliderScript. The last answer's value remains afterwards
   * and is what writeSummaryScript and the unspecify function use.
   */
  private int decimals;

  /**
   * Names of the emitted script variables and functions. Each one carries the question name as a
   * suffix, so two questions on one page declare distinct globals.
   */
  private String checkedButtonsVar;
  private String uncheckedButtonsVar;
  private String lockVar;
  private String sliderIdsVar;
  private String amountIdsVar;
  private String getSliderValueFn;
  private String setSliderValueFn;
  private String getSumFn;
  private String getRestFn;
  private String getInpValueFn;
  private String setInpValueFn;
  private String getSliderMinOptionFn;
  private String getSliderMaxOptionFn;
  
  
  /**
   * Derives all script identifiers from questionName at construction time. Changing questionName
   * later would not rename them, because no setter exists. rowCount starts at 0 and
   * showHandleValue at false until they are set.
   */
  SliderHtmlBuilder(String questionName, String changeMode, Double total, boolean rangeMin, HashMap<Integer, String> uncheckedImages, HashMap<Integer, String> checkedImages){
    this.questionName = questionName;
    this.changeMode = changeMode;
    this.total = total;
    this.rangeMin = rangeMin;
    this.answers = new LinkedList<IndexedVariable3>();
    this.limits = new LinkedList<NumericValue>();
    this.steps = new LinkedList<Double>();
    this.presets = new LinkedList<Boolean>();
    this.checkedImages = checkedImages;
    this.uncheckedImages = uncheckedImages;

    this.checkedButtonsVar = "Button_Checked_".concat(questionName);
    this.uncheckedButtonsVar = "Button_Unchecked_".concat(questionName);
    
    this.lockVar = "lock_".concat(questionName);
    this.sliderIdsVar = "sliderIDs_".concat(questionName);
    this.amountIdsVar = "amountIDs_".concat(questionName);
    this.getSliderValueFn = "getSliderValue_".concat(questionName);
    this.setSliderValueFn = "setSliderValue_".concat(questionName);
    this.getSumFn = "getSum_".concat(questionName);
    this.getRestFn = "getRest_".concat(questionName);
    this.getInpValueFn = "getInpValue_".concat(questionName);
    this.setInpValueFn = "setInpValue_".concat(questionName);
    this.getSliderMinOptionFn = "getSliderMinOption_".concat(questionName);
    this.getSliderMaxOptionFn = "getSliderMaxOption_".concat(questionName);
    
    this.decimals = 0;
  }


  public final void addAnswer(IndexedVariable3 answer){
    this.answers.add(answer);
  }
  

  public final void setRowCount(int rowCount){
    this.rowCount = rowCount;
  }


  /**
   * Stores an unscaled amount. writeSliderScript multiplies it by each answer's factor, while
   * writeSummaryScript prints it as is.
   */
  public final void setTotal(double total){
    this.total = total;
  }
  

  public final void addLimit(NumericValue limit){
    this.limits.add(limit);
  }


  public final void addStep(Double step){
    this.steps.add(step);
  }


  public final void addPreset(Boolean preset){
    this.presets.add(preset);
  }


  public final void setShowHandleValue(boolean showHandleValue){
    this.showHandleValue = showHandleValue;
  }


  /**
   * Emits bare script statements without script tags, so the caller must wrap them. The order is:
   * image arrays, shared variables, helper functions, the ID arrays, one slider block per answer,
   * and finally the unspecify function. Slider values in the emitted code are integers scaled by
   * 10^decimals. Displayed values are divided back by that factor.
   */
  public final void writeSliderScript(LineBuffer myFileWriter){
    
    // Button images
    myFileWriter.addLine("    var ".concat(this.checkedButtonsVar).concat(" = new Array();"));
    myFileWriter.addLine("    var ".concat(this.uncheckedButtonsVar).concat(" = new Array();"));
    // Preloads each image as an Image object, keyed by answer index, so the swap in unspecify
    // reads a cached src.
    for(Integer key : this.checkedImages.keySet()){
      myFileWriter.addLine("    ".concat(this.checkedButtonsVar).concat("[").concat(key + "").concat("] = new Image(); ").
          concat(this.checkedButtonsVar).concat("[").concat(key + "").concat("].src = \"").
          concat(String.valueOf(this.checkedImages.get(key))).concat("\";"));
    }
    for(Integer key : this.uncheckedImages.keySet()){
      myFileWriter.addLine("    ".concat(this.uncheckedButtonsVar).concat("[").concat(key + "").
          concat("] = new Image(); ").concat(this.uncheckedButtonsVar).concat("[").
          concat(key + "").concat("].src = \"").concat(String.valueOf(this.uncheckedImages.get(key))).concat("\";"));
    }
    

    // Variablendeklarationen
    myFileWriter.addLine("  var ".concat(this.lockVar).concat(" = 0;"));
    myFileWriter.addLine("  var ".concat(this.sliderIdsVar).concat(" = new Array();"));
    myFileWriter.addLine("  var ".concat(this.amountIdsVar).concat(" = new Array();"));
    

    // Hilfsfunktionen
    myFileWriter.addLine("  function ".concat(this.getSliderValueFn).concat("(slider){ return Math.round($(\"#\"+slider).slider(\"value\")); }"));
    myFileWriter.addLine("  function ".concat(this.setSliderValueFn).concat("(slider, val){ $(\"#\"+slider).slider(\"option\", \"value\", val); }"));
    myFileWriter.addLine("  function ".concat(this.getSliderMinOptionFn).concat("(slider){ return Math.round($(\"#\"+slider).slider(\"option\", \"min\")); }"));
    myFileWriter.addLine("  function ".concat(this.getSliderMaxOptionFn).concat("(slider){ return Math.round($(\"#\"+slider).slider(\"option\", \"max\")); }"));
    // Reads the sum and rest cells through html() rather than val(), because these cells are
    // display elements. The value is rescaled by factor into slider units.
    myFileWriter.addLine("  function ".concat(this.getSumFn).concat("(inpName, factor){ return Math.round($(\"[name=\"+inpName+\"]\").html()*factor); }"));
    myFileWriter.addLine("  function ".concat(this.getRestFn).concat("(inpName, factor){ return Math.round($(\"[name=\"+inpName+\"]\").html()*factor); }"));
    myFileWriter.addLine("  function ".concat(this.getInpValueFn).concat("(inpName, factor){ return Math.round($(\"[name=\"+inpName+\"]\").val()*factor); }"));
    
    // Writes one slider's value into its input and its display fields, then moves the question's
    // sum and rest cells by the change since the previous input value. With val 125, factor 100
    // and dcml 2, the input shows "1.25". If the old value was 100, diff is 25, so the sum rises
    // and the rest falls by 0.25 in displayed units.
    myFileWriter.addLine("  function ".concat(this.setInpValueFn).concat("(sliderId, inpName, val, naVal, factor, dcml, maxVal){"));
    myFileWriter.addLine("    var newValue = val;");
    myFileWriter.addLine("    var max = (maxVal/factor).toFixed(dcml);");
    myFileWriter.addLine("    var showValue = (newValue/factor).toFixed(dcml);");
    myFileWriter.addLine("    var oldValue = ".concat(this.getInpValueFn).concat("(inpName, factor);"));
    // The input receives the formatted number before the missing-value check, so only the Show
    // fields below display the '?' marker.
    myFileWriter.addLine("    $(\"[name=\"+inpName+\"]\").val(showValue);");
    // When naVal is Number.NaN, the equality test is never true in JavaScript, so only the length
    // test can mark the value as missing.
    myFileWriter.addLine("    if(newValue.length == 0 || newValue == naVal){");
    myFileWriter.addLine("      newValue = '?'");
    myFileWriter.addLine("      showValue = '?'");
    myFileWriter.addLine("    }");
    myFileWriter.addLine("    if(oldValue.length == 0 || oldValue == naVal){");
    myFileWriter.addLine("      oldValue = '?'");
    myFileWriter.addLine("    }");
    myFileWriter.addLine("    $(\"[name=\"+inpName+\"Show], [name=\"+inpName+\"ShowLeft]\").val(showValue);");
    
    if (this.showHandleValue){
      myFileWriter.addLine("    $(\"#\"+sliderId).find(\".ui-slider-handle\").text(showValue);");
    }

    // Missing values count as 0 for the sum arithmetic, so unspecifying a slider removes its whole
    // amount from the sum.
    myFileWriter.addLine("    if(newValue == '?') newValue = 0;");
    myFileWriter.addLine("    if(oldValue == '?') oldValue = 0;");
    
    myFileWriter.addLine("    var diff = newValue - oldValue;");
    myFileWriter.addLine("    var oldSum = ".concat(this.getSumFn).concat("(\"")
        .concat(this.questionName).concat("_sum\", factor);"));
    myFileWriter.addLine("    var newSum = oldSum + diff;");
    myFileWriter.addLine("    var oldRest = ".concat(this.getRestFn).concat("(\"")
        .concat(this.questionName).concat("_rest\", factor);"));
    myFileWriter.addLine("    var newRest = oldRest - diff;");
    myFileWriter.addLine("    $(\"[name=".concat(
        this.questionName).concat("_sum]\").html((newSum/factor).toFixed(dcml));"));
    myFileWriter.addLine("    $(\"[name=".concat(
        this.questionName).concat("_rest]\").html((newRest/factor).toFixed(dcml));"));
    myFileWriter.addLine("  }");

    double min, range, max;
    int factor = 0;
    // Pushes every slider and input ID before any slider block is emitted, so the modify-mode
    // loops see all sliders of the question. If there are no answers, factor stays 0 and decimals
    // stays 0 for the unspecify function.
    for (IndexedVariable3 answer : this.answers){
      myFileWriter.addLine(this.sliderIdsVar + ".push(\"" + this.questionName + "_" + answer.getIndex() + "_slider\");");
      myFileWriter.addLine(this.amountIdsVar + ".push(\"" + this.questionName + "_" + answer.getIndex() + "n\");");
      this.decimals = answer.getNumFormat().getBounds()[3];
      factor = powerOfTen(decimals);
    }

    // Each answer is scaled by its own decimals. decimals and factor are recomputed here, so every
    // slider's options and handler arguments use the values of that answer.
    for(int c = 0; c < this.answers.size(); c++){
      IndexedVariable3 answer = this.answers.get(c);
      NumFormat numFormat = answer.getNumFormat();
      this.decimals = numFormat.getBounds()[3];
      factor = powerOfTen(decimals);
      Double stepFormat = this.steps.get(c);

      min = numFormat.getMin();
      range = numFormat.getMax() - min;
      // extend the range up to a whole number of steps
      if(stepFormat == null || !(range % stepFormat > 0.0)){
        max = min + range;
      } else {
        // With min 0, max 10 and step 3, range % step is 1, so max becomes 0 + (10 + 2) = 12. Four
        // whole steps then reach the end of the track.
        max = min + (range + (stepFormat - (range % stepFormat)));
      }
      // Scaling turns fractional bounds into integers for the slider. With one decimal, 0..12
      // becomes 0..120, and a step of 3 becomes 30 further down.
      min *= factor;
      max *= factor;

      double naValue;
      String naValueStr;      
      // The special value is scaled like slider values so that setInpValue can compare it against
      // scaled numbers. Without a special value, the literal Number.NaN is written into the script
      // instead of a number.
      if(numFormat.hasSpecial()){
        naValue = numFormat.getSpecialValue()*factor;
        naValueStr = naValue + "";
      } else {
        naValue = Double.NaN;
        naValueStr = "Number.NaN";
      }
      
      if (stepFormat != null){
        stepFormat *= factor;
      }
      
      // false marks the slider as already moved
      boolean enable = this.presets.get(c);
      
      // Preset
      NumericValue presetAnswer = this.limits.get(c);
      // A preset equal to the missing value is treated like no preset, and the handle starts at
      // the scaled minimum. Otherwise the preset is scaled, so 2.5 with factor 10 starts at 25.
      double startValue;
      if (presetAnswer == null || presetAnswer.isMissing() || presetAnswer.equalsValue(naValue)){
        startValue = min;
      } else {
        startValue = presetAnswer.value * factor;
      }
      
      // Both branches yield a scaled bound. For example, a total of 100 with factor 10 gives 1000,
      // and that value is compared against the scaled sum in the change handlers.
      Double totalSum;
      if (this.total == null){
        totalSum = max;
      } else {
        totalSum = this.total * factor;
      }
      
      
      // Emitted once per answer with the same name and the same body. It shows the slider's handle
      // and resets that answer's button image to the unchecked image, if the button exists.
      myFileWriter.addLine("  function ".concat(this.questionName).concat("_handleVisibilities(val){"));
      myFileWriter.addLine("    $(\".ui-slider-handle\", $(\"#"
          .concat(this.questionName).concat("_\"+val+\"_slider\")[0]).css(\"visibility\", \"visible\");"));
      myFileWriter.addLine("    if(document.getElementById(\""
          .concat(this.questionName).concat("_bi_\"+val) != undefined){"));
      myFileWriter.addLine("      document.getElementById(\""
          .concat(this.questionName).concat("_bi_\"+val).src = ").concat(this.uncheckedButtonsVar).concat("[val].src;"));
      myFileWriter.addLine("    }");
      myFileWriter.addLine("  }");
      
      String sliderId = this.questionName.concat("_").concat(answer.getIndex() + "").concat("_slider");
      // Wrapping the setup in a ready callback defers it until the DOM holds the slider element.
      myFileWriter.addLine("$(function(){");
      myFileWriter.addLine("  $(\"#".concat(sliderId).concat("\").slider({"));
      myFileWriter.addLine("    animate:true,");
      if(this.rangeMin)
        myFileWriter.addLine("    range:\"min\",");
      myFileWriter.addLine("    min:".concat(min + "").concat(","));
      myFileWriter.addLine("    max:".concat(max + "").concat(","));
      if(stepFormat != null){
        myFileWriter.addLine("    step:".concat(stepFormat + "").concat(","));
      }
      // min, max, step and value are written with Java's double formatting, for example "120.0",
      // which the script reads as a number.
      myFileWriter.addLine("    value:".concat(startValue + "").concat(","));
      // While the handle is dragged, only the display is updated. The limit checks for the total
      // run in change, which fires after a drag ends or after a programmatic set.
      myFileWriter.addLine("    slide: function(event, ui) {");
      myFileWriter.addLine("      ".concat(this.questionName).concat("_handleVisibilities(").concat(answer.getIndex() + "").concat(");"));
      myFileWriter.addLine("      ".concat(this.setInpValueFn).concat("(\"").concat(sliderId).concat("\", \"")
          .concat(this.questionName).concat("_").concat(answer.getIndex() + "").concat("n\", ui.value, ")
          .concat(naValueStr).concat(", ").concat(factor + "").concat(", ").concat(this.decimals + "").concat(", ").concat(max + "").concat(");"));
      myFileWriter.addLine("    },");
      myFileWriter.addLine("    change: function(event, ui) {");
      // In block mode, the moved slider absorbs any excess itself. With a totalSum of 100, a sum
      // of 130 and this slider at 50, newSlidVal becomes 20, so the sum returns to 100.
      if(this.changeMode.equalsIgnoreCase("block")){
        myFileWriter.addLine("      ".concat(this.questionName).concat("_handleVisibilities(").concat(answer.getIndex() + "").concat(");"));
        myFileWriter.addLine("      ".concat(this.setInpValueFn).concat("(\"").concat(sliderId).concat("\", \"")
            .concat(this.questionName).concat("_").concat(answer.getIndex() + "").concat("n\", ui.value, ")
            .concat(naValueStr).concat(", ").concat(factor + "").concat(", ").concat(this.decimals + "").concat(", ").concat(max + "").concat(");"));
        myFileWriter.addLine("      if(".concat(this.getSumFn).concat("(\"").concat(this.questionName)
            .concat("_sum\", ").concat(factor + "").concat(") > ").concat(totalSum + "").concat("){"));
        myFileWriter.addLine("        var newSlidVal = ".concat(this.getSliderValueFn).concat("(\"")
            .concat(this.questionName).concat("_").concat(answer.getIndex() + "").concat("_slider\") - (")
            .concat(this.getSumFn).concat("(\"").concat(this.questionName).concat("_sum\", ")
            .concat(factor + "").concat(") - ").concat(totalSum + "").concat(");"));
        myFileWriter.addLine("        ".concat(this.setInpValueFn).concat("(\"").concat(sliderId).concat("\", \"")
            .concat(this.questionName).concat("_").concat(answer.getIndex() + "").concat("n\", newSlidVal, ")
            .concat(naValueStr).concat(", ").concat(factor + "").concat(", ").concat(this.decimals + "").concat(", ").concat(max + "").concat(");"));
        myFileWriter.addLine("        ".concat(this.setSliderValueFn).concat("(\"")
            .concat(this.questionName).concat("_").concat(answer.getIndex() + "").concat("_slider\", newSlidVal );"));
        myFileWriter.addLine("      }");
      } else {
        // In modify mode, the excess is taken from the other sliders instead of the one the user
        // moved.
        if(this.changeMode.equalsIgnoreCase("modify")){
          // Setting the other sliders fires their own change handlers. The lock makes those nested
          // calls skip, so they do not redistribute again.
          myFileWriter.addLine("      if(".concat(this.lockVar).concat(" == 0){"));
          myFileWriter.addLine("        ".concat(this.lockVar).concat(" = 1;"));
          myFileWriter.addLine("        ".concat(this.questionName).concat("_handleVisibilities(").concat(answer.getIndex() + "").concat(");"));
          myFileWriter.addLine("        ".concat(this.setInpValueFn).concat("(\"").concat(sliderId).concat("\", \"")
              .concat(this.questionName).concat("_").concat(answer.getIndex() + "").concat("n\", ui.value, ")
              .concat(naValueStr).concat(", ").concat(factor + "").concat(", ").concat(this.decimals + "").concat(", ").concat(max + "").concat(");"));
          myFileWriter.addLine("        var minOptSum = 0;");
          myFileWriter.addLine("        for(var i=0; i<".concat(this.sliderIdsVar).concat(".length; i++){"));
          myFileWriter.addLine("          minOptSum += ".concat(this.getSliderMinOptionFn).concat("(").concat(this.sliderIdsVar).concat("[i]);"));
          myFileWriter.addLine("        }");
          // Aborts with an alert when there is a single slider, or when all minimums plus this
          // slider's full span already exceed the total. In that case no redistribution could
          // satisfy the limit.
          myFileWriter.addLine("        if( (".concat(this.sliderIdsVar).concat(".length <= 1) || (minOptSum + ")
              .concat(this.getSliderMaxOptionFn).concat("(\"").concat(this.questionName).concat("_").concat(answer.getIndex() + "")
              .concat("_slider\") - ").concat(this.getSliderMinOptionFn).concat("(\"").concat(this.questionName).concat("_")
              .concat(answer.getIndex() + "").concat("_slider\")) > ").concat(totalSum + "")
              .concat(" ){"));
          myFileWriter.addLine("          alert(\"ACHTUNG: Keine sinnvollen Sliderrestriktionen!\");");
          myFileWriter.addLine("          return;");
          myFileWriter.addLine("        }");
          myFileWriter.addLine("        if(".concat(this.getSumFn).concat("(\"").concat(this.questionName)
              .concat("_sum\", ").concat(factor + "").concat(") > ").concat(totalSum + "")
              .concat("){"));
          myFileWriter.addLine("          var overhead = (".concat(this.getSumFn).concat("(\"").concat(this.questionName)
              .concat("_sum\", ").concat(factor + "").concat(") - ").concat(totalSum + "")
              .concat(");"));
          myFileWriter.addLine("          var newSlidVals = new Array();");
          myFileWriter.addLine("          for(var i=0; i<".concat(this.sliderIdsVar).concat(".length; i++){"));
          myFileWriter.addLine("            newSlidVals[i] = ".concat(this.getSliderValueFn).concat("(").concat(this.sliderIdsVar).concat("[i]);"));
          myFileWriter.addLine("          }");
          // Takes one step from each other slider that is still above its minimum, in turn, until
          // the excess is used up. With an excess of 20, a step of 10 and two other sliders, each
          // loses 10.
          myFileWriter.addLine("          while(overhead > 0){");
          myFileWriter.addLine("            for(var i=0; i<".concat(this.sliderIdsVar).concat(".length; i++){"));
          myFileWriter.addLine("              if((overhead > 0) && (newSlidVals[i] > ".concat(this.getSliderMinOptionFn).concat("(").concat(this.sliderIdsVar)
              .concat("[i])) && (").concat(this.sliderIdsVar).concat("[i] != \"")
              .concat(this.questionName).concat("_").concat(answer.getIndex() + "").concat("_slider\")){"));
          myFileWriter.addLine("                newSlidVals[i] -= ".concat(stepFormat + "").concat(";"));
          myFileWriter.addLine("                overhead -= ".concat(stepFormat + "").concat(";"));
          myFileWriter.addLine("              }");
          myFileWriter.addLine("            }");
          myFileWriter.addLine("          }");
          // Applies the reduced values to the other sliders only. The moved slider keeps the value
          // the user chose.
          myFileWriter.addLine("          for(var i=0; i<".concat(this.sliderIdsVar).concat(".length; i++){"));
          myFileWriter.addLine("            if(".concat(this.sliderIdsVar).concat("[i] != \"")
              .concat(this.questionName).concat("_").concat(answer.getIndex() + "").concat("_slider\"){"));
          myFileWriter.addLine("              ".concat(this.setSliderValueFn).concat("(").concat(this.sliderIdsVar).concat("[i], newSlidVals[i]);"));
          myFileWriter.addLine("              ".concat(this.setInpValueFn).concat("(\"").concat(sliderId).concat("\", ")
              .concat(this.amountIdsVar).concat("[i], newSlidVals[i], ").concat(naValueStr).concat(", ").concat(factor + "")
              .concat(", ").concat(this.decimals + "").concat(", ").concat(max + "").concat(");"));
          myFileWriter.addLine("            }");
          myFileWriter.addLine("          }");
          myFileWriter.addLine("        }");
          myFileWriter.addLine("        ".concat(this.lockVar).concat(" = 0;"));
          myFileWriter.addLine("      };");
        } else {
          myFileWriter.addLine("      ".concat(this.questionName).concat("_handleVisibilities(").concat(answer.getIndex() + "").concat(");"));
          myFileWriter.addLine("      ".concat(this.setInpValueFn).concat("(\"").concat(sliderId).concat("\", \"")
              .concat(this.questionName).concat("_").concat(answer.getIndex() + "").concat("n\", ui.value, ")
              .concat(naValueStr).concat(", ").concat(factor + "").concat(", ").concat(this.decimals + "")
              .concat(", ").concat(max + "").concat(");"));
        }
      }
      
      myFileWriter.addLine("    }");
      myFileWriter.addLine("  });");
      
      // A preset of false renders the slider row as already moved. The classes added here are the
      // same ones the mousedown handler and unspecify add.
      if(!enable){
        myFileWriter.addLine("  $(\"#".concat(this.questionName).concat("_").concat(answer.getIndex() + "").
            concat("_slider\").parent().addClass(\"").concat(
            QuestionnaireView.cssClassNames(new CSSClass[]{CSSClass.QSLIDERMOVED})).concat("\");"));
        myFileWriter.addLine("  $(\"#".concat(this.questionName).concat("_").concat(answer.getIndex() + "").
            concat("_slider\").parent().siblings().addClass(\"").concat(
            QuestionnaireView.cssClassNames(new CSSClass[]{CSSClass.QSLIDERMOVED})).concat("\");"));
        myFileWriter.addLine("  $(\"#".concat(this.questionName).concat("_").concat(answer.getIndex() + "").
            concat("_slider\").parent().siblings().filter(\".").concat(
            QuestionnaireView.cssClassNames(new CSSClass[]{CSSClass.QSLIDERSTATECELL})).concat("\").addClass(\"").concat(
            QuestionnaireView.cssClassNames(new CSSClass[]{CSSClass.QSLIDERMOVEDINDICATOR})).concat("\");"));
      }
      
      myFileWriter.addLine("});");
    }

    // Toggles an answer between missing and valued by comparing its button image with the
    // unchecked image. Checking the button hides the handle and writes naVal as the value, so the
    // displays show '?'. Unchecking shows the handle and restores the slider's current value.
    // factor and decimals come from the last answer processed above.
    myFileWriter.addLine("  function ".concat(this.questionName).concat("_unspecify(val, naVal){"));
    myFileWriter.addLine("    var slider = \"".concat(this.questionName).concat("_\"+val+\"_slider\";"));
    myFileWriter.addLine("    $(\"#\"+slider).parent().addClass(\"".concat(
        QuestionnaireView.cssClassNames(new CSSClass[]{CSSClass.QSLIDERMOVED})).concat("\");"));
    myFileWriter.addLine("    $(\"#\"+slider).parent().siblings().addClass(\"".concat(
        QuestionnaireView.cssClassNames(new CSSClass[]{CSSClass.QSLIDERMOVED})).concat("\");"));
    myFileWriter.addLine("    $(\"#\"+slider).parent().siblings().filter(\"."
        .concat(QuestionnaireView.cssClassNames(new CSSClass[]{CSSClass.QSLIDERSTATECELL})).concat("\").addClass(\"")
        .concat(QuestionnaireView.cssClassNames(new CSSClass[]{CSSClass.QSLIDERMOVEDINDICATOR})).concat("\");"));
    myFileWriter.addLine("    var input = \"".concat(this.questionName).concat("_\"+val+\"n\";"));
    myFileWriter.addLine("    var max = $( \"#\"+slider ).slider( \"option\", \"max\" );");
    // Compares image src strings, so the checked and unchecked images must have distinct sources
    // for the toggle to work.
    myFileWriter.addLine("    if(document.getElementById(\"".concat(this.questionName)
        .concat("_bi_\"+val).src == ").concat(this.uncheckedButtonsVar).concat("[val].src){"));
    myFileWriter.addLine("      document.getElementById(\"".concat(this.questionName)
        .concat("_bi_\"+val).src = ").concat(this.checkedButtonsVar).concat("[val].src;"));
    myFileWriter.addLine("      $(\".ui-slider-handle\", $(\"#".concat(this.questionName)
        .concat("_\"+val+\"_slider\")[0]).css(\"visibility\", \"hidden\");"));
    myFileWriter.addLine("      ".concat(this.setInpValueFn).concat("(slider, input, naVal, naVal, ")
        .concat(factor + "").concat(", ").concat(this.decimals + "")
        .concat(", max);"));
    myFileWriter.addLine("    }else{");
    myFileWriter.addLine("      document.getElementById(\"".concat(this.questionName)
        .concat("_bi_\"+val).src = ").concat(this.uncheckedButtonsVar).concat("[val].src;"));
    myFileWriter.addLine("      $(\".ui-slider-handle\", $(\"#".concat(this.questionName)
        .concat("_\"+val+\"_slider\")[0]).css(\"visibility\", \"visible\");"));
    myFileWriter.addLine("      ".concat(this.setInpValueFn).concat("(slider, input, ").concat(
        this.getSliderValueFn).concat("(slider), naVal, ")
        .concat(factor + "").concat(", ").concat(this.decimals + "")
        .concat(", max);"));
    myFileWriter.addLine("    }");
    myFileWriter.addLine("  }");
    
  }


  /**
   * Wraps its own script tags and expects sliderIdsVar and amountIdsVar to exist already, so it
   * must be written after the output of writeSliderScript. It recomputes the sum from the display
   * fields, which covers preset values on first load.
   */
  public final void writeSummaryScript(LineBuffer myFileWriter){
    myFileWriter.addLine("  <script type=\"text/javascript\">");
    myFileWriter.addLine("    for(var i=0; i<".concat(this.sliderIdsVar).concat(".length; i++){"));
    // Row classes cycle through rowCount suffixes starting at 1. With rowCount 2, sliders 0, 1, 2
    // and 3 get the suffixes 1, 2, 1 and 2.
    if(this.rowCount > 0){
      myFileWriter.addLine("      $(\"#\"+".concat(this.sliderIdsVar).concat("[i]).parent().addClass(\"")
          .concat(QuestionnaireView.cssClassNames(new CSSClass[]{CSSClass.QROWCLASS})).concat("\"+(i%").concat(this.rowCount + "")
          .concat("+1));"));
      myFileWriter.addLine("      $(\"#\"+".concat(this.sliderIdsVar).concat("[i]).parent().siblings().addClass(\"")
          .concat(QuestionnaireView.cssClassNames(new CSSClass[]{CSSClass.QROWCLASS})).concat("\"+(i%").concat(this.rowCount + "")
          .concat("+1));"));
    }
    // Pressing any slider marks its row as moved, even if the value does not change.
    myFileWriter.addLine("      $(\"#\"+".concat(this.sliderIdsVar).concat("[i]).mousedown( function(){"));
    myFileWriter.addLine("        $(this).parent().addClass(\"".concat(QuestionnaireView.cssClassNames(new CSSClass[]{CSSClass.QSLIDERMOVED})).concat("\");"));
    myFileWriter.addLine("        $(this).parent().siblings().addClass(\"".concat(QuestionnaireView.cssClassNames(new CSSClass[]{CSSClass.QSLIDERMOVED})).concat("\");"));
    myFileWriter
        .addLine("        $(this).parent().siblings().filter(\"."
        .concat(QuestionnaireView.cssClassNames(new CSSClass[]{CSSClass.QSLIDERSTATECELL})).concat("\").addClass(\"")
        .concat(QuestionnaireView.cssClassNames(new CSSClass[]{CSSClass.QSLIDERMOVEDINDICATOR})).concat("\");"));
    myFileWriter.addLine("      });");
    myFileWriter.addLine("    }");
    // Values shown as '?' are skipped, so missing answers add nothing to the sum. The rest is the
    // unscaled total minus this sum, formatted with the last answer's decimals.
    myFileWriter.addLine("    var sum = 0;");
    myFileWriter.addLine("    for(var i=0; i<".concat(this.amountIdsVar).concat(".length; i++){"));
    myFileWriter.addLine("      var val = $(\"[name=\"+".concat(this.amountIdsVar).concat("[i]+\"Show]\").val();"));
    myFileWriter.addLine("      if(val != '?') sum += parseFloat(val);");
    myFileWriter.addLine("    }");
    myFileWriter.addLine("    $(\"[name=".concat(this.questionName)
        .concat("_sum]\").html(sum.toFixed(").concat(this.decimals + "")
        .concat("));"));
    myFileWriter.addLine("    $(\"[name=".concat(this.questionName)
        .concat("_rest]\").html((").concat(this.total + "")
        .concat("-sum).toFixed(").concat(this.decimals + "")
        .concat("));"));
    myFileWriter.addLine("  </script>");
  }


  /**
   * Returns 1 for zero or negative exponents, and 1000 for exponent 3. Exponents above 9 overflow
   * int.
   */
  public static int powerOfTen(int exponent){
    int factor = 1;

    for (int c = 0; c < exponent; c++){
      factor *= 10;
    }

    return factor;
  }
  

  /**
   * Maps each listed property to its name in the settings. Any constant without a case returns
   * null.
   */
  public static String propertyName(HTMLGProperties property){
    String name = null;
    
    switch (property){
    case MINNUMANSWERS:  name = "minNumAnswers";
    break;
    case MAXNUMANSWERS:  name = "maxNumAnswers";
    break;
    case NUMROWCLASSES:  name = "numRowClasses";
    break;
    case GRIDHIGHLIGHTING:  name = "gridHighlighting";
    break;
    case MOUSEEVENT:  name = "mouseEvent";
    break;
    case MULTI_BUTTON_UNCHECKED: name = "multi_button_unchecked";
    break;
    case MULTI_BUTTON_CHECKED: name = "multi_button_checked";
    break;
    case MULTI_BUTTON_INACTIVE: name = "multi_button_inactive";
    break;
    case BUTTON_UNCHECKED: name = "button_unchecked";
    break;
    case BUTTON_CHECKED: name = "button_checked";
    break;
    case BUTTON_INACTIVE: name = "button_inactive";
    break;
    case BUTTON_PREVIEW: name = "button_preview";
    break;
    }
    
    return name;
  }
  

  /**
   * For fName "check", returns "    check();\n    handleContinueButton();\n", so the named
   * function always runs before the continue handler.
   */
  public static String buildContinueCall(String fName) {
    return "    ".concat(fName).concat("();\n    handleContinueButton();\n");
  }
  

  /**
   * Fills up to four maps from whitespace-separated lists, giving the i-th token to the i-th
   * answer under that answer's index. Each non-null map is cleared first, so its old entries do
   * not survive. Null maps are skipped.
   */
  public static void fillMaps(LinkedList<IndexedVariable3> answers, String s1, String s2, String s3, String s4, 
      HashMap<Integer, String> h1, HashMap<Integer, String> h2, 
      HashMap<Integer, String> h3, HashMap<Integer, String> h4){
    if (h1 != null){
      h1.clear();
    }
    if (h2 != null){
      h2.clear();
    }
    if (h3 != null){
      h3.clear();
    }
    if (h4 != null){
      h4.clear();
    }

    String[] values;
    int key = 0;
    // key trails one answer behind and holds the previous answer's index, which the fallback below
    // uses.
    for (int i = 0; i < answers.size(); i++){
      IndexedVariable3 answer = answers.get(i);
      if (h1 != null){
        if (s1 == null){
          h1.put(answer.getIndex(), null);
        } else {
          // With s1 "a.png b.png" and answers indexed 1, 2 and 3, the result is 1 to a.png, 2 to
          // b.png, and 3 to b.png through the fallback. A blank string splits into one empty
          // token, which yields null.
          values = s1.trim().split("\\s+");
          try {
            values[i] = values[i].trim();
            if (values[i].length() > 0){
              h1.put(answer.getIndex(), values[i]);
            } else {
              h1.put(answer.getIndex(), null);
            }
          } catch (IndexOutOfBoundsException e) {
            // When the list runs out, the first three maps repeat the previous answer's entry, or
            // null for the first answer.
            if (i > 0){
              h1.put(answer.getIndex(), h1.get(key));
            } else {
              h1.put(answer.getIndex(), null);
            }
          }
        }
      }
      if (h2 != null){
        if (s2 == null){
          h2.put(answer.getIndex(), null);
        } else {
          values = s2.trim().split("\\s+");
          try {
            values[i] = values[i].trim();
            if (values[i].length() > 0){
              h2.put(answer.getIndex(), values[i]);
            } else {
              h2.put(answer.getIndex(), null);
            }
          } catch (IndexOutOfBoundsException e) {
            if (i > 0){
              h2.put(answer.getIndex(), h2.get(key));
            } else {
              h2.put(answer.getIndex(), null);
            }
          }
        }
      }
      if (h3 != null){
        if (s3 == null){
          h3.put(answer.getIndex(), null);
        } else {
          values = s3.trim().split("\\s+");
          try {
            values[i] = values[i].trim();
            if (values[i].length() > 0){
              h3.put(answer.getIndex(), values[i]);
            } else {
              h3.put(answer.getIndex(), null);
            }
          } catch (IndexOutOfBoundsException e) {
            if (i > 0){
              h3.put(answer.getIndex(), h3.get(key));
            } else {
              h3.put(answer.getIndex(), null);
            }
          }
        }
      }
      // The fourth map differs: a null s4 leaves it empty, and missing tokens give null instead of
      // repeating the previous value.
      if ((h4 != null) && (s4 != null)){
        values = s4.trim().split("\\s+");
        try {
          values[i] = values[i].trim();
          if (values[i].length() > 0){
            h4.put(answer.getIndex(), values[i]);
          } else {
            h4.put(answer.getIndex(), null);
          }
        } catch (IndexOutOfBoundsException e) {
          h4.put(answer.getIndex(), null);
        }
      }
      key = answer.getIndex();
    }
  }
  
  
  /**
   * For varName "q1" and appearances [2, 3], writes "var q1_rows = new Array(); q1_rows.push(2);
   * q1_rows.push(3);" on one line. It then registers the question with the keyboard object once
   * the document is ready.
   */
  public static void writeRowsScript(LineBuffer buffer, String varName, String checkStr, LinkedList<Integer> numAppearances){
    String numAppearArrName = varName.concat("_rows");

    if (numAppearances != null){
      String rowsArrDec = "    var ".concat(numAppearArrName).concat(" = new Array();");
      for (Integer numOfAppearance : numAppearances){
        rowsArrDec = rowsArrDec.concat(" ").concat(numAppearArrName).concat(".push(")
            .concat(numOfAppearance.intValue() + "").concat(");");
      }
      buffer.addLine(rowsArrDec);
    }
    
    buffer.addLine("    $(document).ready( function(){");
    buffer.addLine("      keyboard.addQId(\"".concat(varName).concat("\", \"").concat(checkStr).concat("\");"));
    buffer.addLine("    });");
  }

  
  /**
   * Reads the "ki_active" setting for the given question. The result is true only for "yes" in any
   * letter case, and false when the setting is absent.
   */
  public static boolean isKiActive(QViewSettings qview, int questionNum){
    boolean kiActive = false;
    String propName;
    
    if ((propName = qview.getProperty("ki_active", questionNum)) != null){
      kiActive = propName.equalsIgnoreCase("yes");
    }
    
    return kiActive;
  }
  

}
