/*
 * Generates the hidden form field and the JavaScript that make a group of image buttons behave as
 * one single-choice question. writeInitScript declares the per-question arrays (button images,
 * item ids, values, start states) and a click function that checks one button, unchecks the rest
 * and writes the value into the hidden input. writeClickScript or writeHoverScript then emits the
 * binding code. Both refer to the arrays and functions that writeInitScript declared, so its
 * output must appear first in the page. setAutoSubmit must be called before writeClickScript for
 * its submit delay to be emitted.
 */
package quabedex.html.qview.graphical;

import java.util.HashMap;

import quabedex.base.LineBuffer;
import quabedex.base.NumericValue;
import quabedex.html.qview.HTMLTools.CSSClass;
import quabedex.html.qview.QuestionnaireView;

/**
 * JavaScript generation for single-choice questions with graphical buttons.
 */
final class SingleChoiceHelper extends HTMLGJSHelper {

    /**
     * Name of the generated JavaScript click function; it carries elementName so several questions
     * on one page get distinct functions.
     */
    private String checkedFunctionName;
    /**
     * Read only by writeClickScript, which adds a delayed form submit to the click handler when
     * this is true.
     */
    private boolean autoSubmit;
    private int submitDelay;

    /**
     * labelPrefix is set to elementName, so the hidden input's varname matches the question name.
     * The initIds call then fills the script variable names used by every write method.
     */
    SingleChoiceHelper(String elementName, String inputSuffix, String imagePath,
                       HashMap<Integer, String> checkedImages, HashMap<Integer, String> uncheckedImages,
                       HashMap<Integer, String> inactiveImages, HashMap<Integer, String> previewImages, int labelCount) {
        this.elementName = elementName;
        this.labelPrefix = elementName;
        this.inputSuffix = inputSuffix;
        this.imagePath = imagePath;
        this.checkedImages = checkedImages;
        this.uncheckedImages = uncheckedImages;
        this.inactiveImages = inactiveImages;
        this.previewImages = previewImages;
        this.labelCount = labelCount;
        // An empty handler means the write methods emit no extra handler line, since they test its
        // length.
        eventHandler = "";

        this.checkedFunctionName = "markChecked_"+this.elementName;

        initIds();
    }

    public final String hiddenInputHtml(NumericValue v) {
        // A missing value gives an empty field. Any other value is truncated by the int cast, so
        // 4.0 is written as "4" and 3.9 as "3". The name and id are both elementName+inputSuffix,
        // which is the id the generated click function and auto-submit look up.
        String inpName = elementName+inputSuffix, valueString = v.isMissing() ? "" : ""+(int)v.value;
        return String.format("<input qvariable qtype=\"single\" varname=\"%s\" type=\"hidden\" name=\"%s\" id=\"%s\" value=\"%s\">",
                labelPrefix, inpName, inpName, valueString);
    }

    /**
     * Auto-submit the form once a button was selected.
     *
     * @param auto if <code>true</code> the form is submitted after a delay of <code>del</code> milliseconds.
     * @param del delay in milliseconds
     */
    public final void setAutoSubmit(boolean auto, int del) {
        // The values are only read when writeClickScript runs, so they must be set before that
        // call.
        this.autoSubmit = auto;
        this.submitDelay = del;
    }

    public final void writeInitScript(LineBuffer script) {
        // the unique ID of this question
        script.addLine("    var "+idName+" = n++;");
        // With no labels nothing has to be chosen, so the question counts as answered from the
        // start; otherwise it must wait for a selection.
        if(this.labelCount > 0){
            script.addLine("    minValuesReached["+idName+"] = false;");
        } else {
            script.addLine("    minValuesReached["+idName+"] = true;");
        }

        // image arrays for the button states
        script.addLine("    var "+buttonCheckedName+" = new Array();");
        script.addLine("    var "+buttonUncheckedName+" = new Array();");
        script.addLine("    var "+buttonInactiveName+" = new Array();");
        // Registering the arrays in QDot.buttons under elementName lets other page script reach
        // this question's images by its name.
        script.addLine(String.format("    QDot.buttons.checked[\"%s\"] = %s;", this.elementName, this.buttonCheckedName));
        script.addLine(String.format("    QDot.buttons.unchecked[\"%s\"] = %s;",  this.elementName, this.buttonUncheckedName));
        script.addLine(String.format("    QDot.buttons.inactive[\"%s\"] = %s;",  this.elementName, this.buttonInactiveName));
        String img;

        for (Integer i: checkedImages.keySet()) {
            // A null map entry falls back to a default image under ./media, which is not prefixed
            // with imagePath; other entries are resolved against imagePath.
            if (checkedImages.get(i) == null) img = "./media/def_button_checked.gif";
            else                              img = imagePath+checkedImages.get(i);
            script.addLine("    "+buttonCheckedName+"["+i+"] = new Image(); "+buttonCheckedName+
                    "["+i+"].src = \""+img+"\";");
        }
        for (Integer i: uncheckedImages.keySet()) {
            if (uncheckedImages.get(i) == null) img = "./media/def_button_unchecked.gif";
            else                                img = imagePath+uncheckedImages.get(i);
            script.addLine("    "+buttonUncheckedName+"["+i+"] = new Image(); "+buttonUncheckedName+
                    "["+i+"].src = \""+img+"\";");
        }
        for (Integer i: inactiveImages.keySet()) {
            if (inactiveImages.get(i) == null) img = "./media/def_button_inactive.gif";
            else                               img = imagePath+inactiveImages.get(i);
            script.addLine("    "+buttonInactiveName+"["+i+"] = new Image(); "+buttonInactiveName+
                    "["+i+"].src = \""+img+"\";");
        }

        String imgIdsStr = "    var "+imgIdsName+" = new Array(";
        String lvaluesStr = "    var "+lvaluesName+" = new Array(";
        String checkedStr = "    var "+checkedName+" = new Array(";
        // Only NORMAL labels go into the three parallel arrays, so index i refers to the same
        // button in the id, value and start-state arrays.
        for (ChoiceItem label: labels) {
            if (label.labelType == HTMLGJSHelper.LabelType.NORMAL) {
                imgIdsStr += "\""+label.id+"\", ";
                lvaluesStr += "\""+label.value+"\", ";
                checkedStr += label.checked+", ";
            }
        }
        if (!labels.isEmpty()) {
            // This strips the trailing ", " and closes the call, e.g. new Array("a", "b",  becomes
            // new Array("a", "b");.
            imgIdsStr = imgIdsStr.replaceAll(", $", ");");
            lvaluesStr = lvaluesStr.replaceAll(", $", ");");
            checkedStr = checkedStr.replaceAll(", $", ");");
        }
        else {
            imgIdsStr += ");";
            lvaluesStr += ");";
            checkedStr += ");";
        }
        script.addLine(imgIdsStr);
        script.addLine(lvaluesStr);
        script.addLine(checkedStr);

        /* function for button click */
        script.addLine("    function "+checkedFunctionName+"(imgId, val){");
        script.addLine("      var button = document.getElementById(imgId);");
        script.addLine("      var hInp = document.getElementById(\""+elementName+inputSuffix+"\")");
        // The clicked button already shows its checked image when it is the current choice; the
        // click then clears the selection instead of reselecting it.
        script.addLine("      var uncheck = button.src == "+buttonCheckedName+"[val].src;");
        script.addLine("      for(var i=0; i<"+imgIdsName+".length; i++){");
        script.addLine("        var b = document.getElementById("+imgIdsName+"[i]);");
        // Deactivated buttons keep their image and checked attribute, so a reset does not change
        // them.
        script.addLine("        if(!$(b).hasClass(QDot.buttons.cssDeactivated)){");
        script.addLine("          b.src = "+buttonUncheckedName+"["+lvaluesName+"[i]].src;");
        script.addLine("          b.removeAttribute('checked');");
        script.addLine("        }");
        script.addLine("      }");

        // The answered flag is cleared before the new state is known. With zero labels it stays
        // true, matching the initial value.
        if(this.labelCount > 0){
            script.addLine("      minValuesReached["+idName+"] = false;");
        }

        // The hidden value is cleared first and set again only when the click selects, so a
        // deselecting click leaves the field empty.
        script.addLine("      hInp.value = '';");
        script.addLine("      if(!uncheck){");
        script.addLine("        button.src = "+buttonCheckedName+"[val].src;");
        script.addLine("        button.setAttribute('checked', '');");
        script.addLine("        hInp.value = val;");
        script.addLine("        minValuesReached["+idName+"] = true;");
        script.addLine("      }");
        // Lets the page re-evaluate the continue button after every change to the answered state.
        script.addLine("      handleContinueButton();");
        script.addLine("    }");
        script.addLine("");
        script.addLine("    function "+initName+"(){");
        script.addLine("      for(var i=0; i<"+imgIdsName+".length; i++){");
        script.addLine("        try{");
        // test for one selection only!
        script.addLine("          if(document.getElementById("+imgIdsName+"[i]).src == "+
                    buttonCheckedName+"["+lvaluesName+"[i]].src){");
        script.addLine("            minValuesReached["+idName+"] = true;");
        script.addLine("          }");
        script.addLine("        }catch(e){;}");
        script.addLine("      }");
        script.addLine("    }");
        script.addLine("");
        script.addLine("    function "+startupName+"(){");
        script.addLine("      "+initName+"();");
        script.addLine("    }");
    }

    /**
     * Sets each button's starting image from the checked array, then binds hover and click
     * handlers to the elements whose name matches a button cell. It relies on the arrays and click
     * function emitted by writeInitScript.
     */
    public final void writeClickScript(LineBuffer script) {
        script.addLine("  <script type=\"text/javascript\">");
        script.addLine("    for(var i=0; i<"+imgIdsName+".length; i++){");
        script.addLine("      var idx = " + lvaluesName + "[i];");
        script.addLine("      var c = " + checkedName + "[i];");
        script.addLine("      var bSrc = c?"+
                buttonCheckedName+"[idx].src:"+buttonUncheckedName+"[idx].src;");
        script.addLine("      var $b = jQuery(\"#\"+"+imgIdsName+"[i]).attr('src', bSrc);");// select the start value(s)
        script.addLine("      if(c) $b.attr('checked', ''); ");
        script.addLine("    }");

        // The row class suffix cycles from 1 to rowClassCount; with rowClassCount 2, values 0 to 3
        // get suffixes 1, 2, 1, 2.
        if(rowClassCount > 0){
            script.addLine("    for(var i=0; i<"+lvaluesName+".length; i++){");
            script.addLine("      $('[name=\"id_" + elementName + "' +"+
                    lvaluesName+"[i]+ '\"]').addClass(\""+
                    QuestionnaireView.cssClassNames(new CSSClass[]{CSSClass.QROWCLASS})+
                    "\"+(i%"+rowClassCount+"+1));");
            script.addLine("    }");
        }
        // For each button cell, elements sharing its name attribute form one hover group, so
        // hovering any of them highlights all.
        script.addLine("    $('." + elementName + "."+ QuestionnaireView.cssClassNames(new CSSClass[]{CSSClass.QBUTTONCELL}) +"').each( function(index){");
        // all elements with the same name, or only the checkables if there are any
        script.addLine("      var checkables = $('[name=\"'+"+
                "$(this).attr(\"name\")+'\"]').filter('." + QuestionnaireView.cssClassNames(new CSSClass[]{CSSClass.CHECKABLE}) + "').not('."+
                QuestionnaireView.cssClassNames(new CSSClass[]{CSSClass.QOPENCELL})+"');");
        script.addLine("      var equalNames = $('[name=\"'+"+
                "$(this).attr(\"name\")+'\"]').not('."+QuestionnaireView.cssClassNames(new CSSClass[]{CSSClass.QOPENCELL})+"');");
        script.addLine("      $.each(equalNames, function() {");
        script.addLine("        $(this).mouseover( function(){");
        script.addLine("          $('[name=\"'+$(this).attr(\"name\")+'\"]').addClass(\""+
                QuestionnaireView.cssClassNames(new CSSClass[]{CSSClass.QHIGHLIGHT})+"\");");
        script.addLine("        }).mouseout( function(){");
        script.addLine("          $('[name=\"'+$(this).attr(\"name\")+'\"]').removeClass(\""+
                QuestionnaireView.cssClassNames(new CSSClass[]{CSSClass.QHIGHLIGHT})+"\");");
        script.addLine("        });");
        script.addLine("      });");
        // Clicks go only to the checkable elements of the group when there are any; otherwise
        // every equal-named element reacts. Hover always covers the whole group.
        script.addLine("      if(checkables.length > 0){ equalNames = checkables; }");
        script.addLine("      $.each(equalNames, function() {");
        script.addLine("        $(this)." + mouseEvent + "( function(){");
        // The element name is id_ plus elementName plus the value. For elementName q1 and name
        // id_q13, bid becomes id_q1_bi3 and label becomes 3, the same scheme used for preview
        // button ids.
        script.addLine("          var bid = $(this).attr(\"name\").replace('id_"+
                    elementName+"', 'id_"+elementName+"_bi');");
        script.addLine("          var $button = $('#'+bid);");
        // A click on a deactivated button is ignored before the selection changes.
        script.addLine("          if($button.hasClass('qbuttondeactivated')) return;");
        script.addLine("          var label = $(this).attr(\"name\").replace('id_"+
                    elementName+"', '');");
        script.addLine("          "+checkedFunctionName+"(bid, label);");

        // When multiSelect is set, the open-label script is notified after each click and
        // initialised at the end.
        if (multiSelect){
            script.addLine("          QDot.openlabels.onButton('" + this.elementName + "', 'singleq');");
        }

        if (eventHandler.length() > 0) script.addLine("          " + eventHandler);
        // This is emitted inside the click handler. The form is submitted only after a click that
        // leaves a value in the hidden input, so a deselecting click does not submit.
        if(autoSubmit){
            script.addLine("      var hInp = document.getElementById(\""+this.elementName + inputSuffix+"\")");
            script.addLine("      if(hInp.value.length > 0){");
            script.addLine("        setTimeout(function(){");
            script.addLine("          submitForm(document.forms[0]);");
            script.addLine("        }, "+submitDelay+");");
            script.addLine("      }");
        }
        script.addLine("        });");
        script.addLine("      });");
        script.addLine("    });");

        // Preview images are optional: with an empty map no preview code is written.
        if(!previewImages.isEmpty()) {
            script.addLine("    var " + buttonPreviewName + " = new Array();");

            String previewImage;

            for (Integer valueD: previewImages.keySet()) {
                // Null entries produce no Image and no mouseover binding, so those buttons show no
                // preview.
                if (previewImages.get(valueD) == null) previewImage = null;
                else previewImage = imagePath + previewImages.get(valueD);

                if (previewImage != null) {
                    script.addLine("    " + buttonPreviewName + "[" + valueD + "] = new Image(); " + buttonPreviewName + "[" + valueD + "].src = \"" + previewImage + "\";");

                    // This matches the _bi id form used by the click handler, so the preview binds
                    // to the same button image.
                    String buttonId = "id_" + elementName + "_bi" + valueD;

                    script.addLine("    $(\"#" + buttonId + "\").mouseover(function(event) {");
                    script.addLine("      mouseOverPreview(event, \"" + previewImage + "\");");
                    script.addLine("    }).mouseout(function(){");
                    script.addLine("      mouseOutPreview('mouseOverLayer');");
                    script.addLine("    });");
                }
            }
        }

        if (multiSelect){
            script.addLine("    QDot.openlabels.init('" + this.elementName + "', 'singleq');");
        }
        // The startup function declared in writeInitScript is handed to the continue call built by
        // SliderHtmlBuilder.
        script.addLine(SliderHtmlBuilder.buildContinueCall(startupName));
        script.addLine("  </script>");
    }

    /**
     * Sets the same starting images as writeClickScript but binds hover and click to each button
     * image's parent element rather than to name groups. It has no auto-submit, row classes,
     * preview or open-label code.
     */
    public final void writeHoverScript(LineBuffer script) {
        script.addLine("  <script type=\"text/javascript\">");
        script.addLine("    for(var i=0; i<"+imgIdsName+".length; i++){");
        script.addLine("      var idx = " + lvaluesName + "[i];");
        script.addLine("      var c = " + checkedName + "[i];");
        script.addLine("      var bSrc = c?"+
                buttonCheckedName+"[idx].src:"+buttonUncheckedName+"[idx].src;");
        script.addLine("      var $b = jQuery(\"#\"+"+imgIdsName+"[i]).attr('src', bSrc);");// select the start value(s)
        script.addLine("      if(c){ $b.attr('checked', ''); }");

        script.addLine("      jQuery(\"#\"+"+imgIdsName+"[i]).parent()");
        script.addLine("        .mouseover( function(){");
        script.addLine("          jQuery(this).addClass(\"" + QuestionnaireView.cssClassNames(new CSSClass[]{CSSClass.QHIGHLIGHT})+"\");");
        // In row grids the highlight extends to sibling cells, except spacing, text label, text
        // item and header cells.
        if (gridType.equals("row"))
            script.addLine("          jQuery(this).siblings().not('." + QuestionnaireView.cssClassNames(new CSSClass[]{CSSClass.QGRIDSPACING})+
                    ", ." + QuestionnaireView.cssClassNames(new CSSClass[]{CSSClass.QTEXTLABELCELL})+
                    ", ." + QuestionnaireView.cssClassNames(new CSSClass[]{CSSClass.QTEXTITEMCELL})+
                    ", ." + QuestionnaireView.cssClassNames(new CSSClass[]{CSSClass.QGRIDHEADER})+
                    "').addClass(\"" + QuestionnaireView.cssClassNames(new CSSClass[]{CSSClass.QHIGHLIGHT})+"\");");
        script.addLine("        })");
        script.addLine("        .mouseout( function(){");
        script.addLine("          jQuery(this).removeClass(\"" + QuestionnaireView.cssClassNames(new CSSClass[]{CSSClass.QHIGHLIGHT})+"\");");
        if (gridType.equals("row"))
            script.addLine("          jQuery(this).siblings().not('." + QuestionnaireView.cssClassNames(new CSSClass[]{CSSClass.QGRIDSPACING})+
                    ", ." + QuestionnaireView.cssClassNames(new CSSClass[]{CSSClass.QTEXTLABELCELL})+
                    ", ." + QuestionnaireView.cssClassNames(new CSSClass[]{CSSClass.QTEXTITEMCELL})+
                    ", ." + QuestionnaireView.cssClassNames(new CSSClass[]{CSSClass.QGRIDHEADER})+
                    "').removeClass(\"" + QuestionnaireView.cssClassNames(new CSSClass[]{CSSClass.QHIGHLIGHT})+"\");");
        script.addLine("        })");
        script.addLine("        ." + mouseEvent + "( function(){");
        // The button id is read from the img child of the element that received the event.
        script.addLine("          var bid = jQuery(this).children('img').attr(\"id\");");
        script.addLine("          var $button = $('#'+bid);");
        script.addLine("          if($button.hasClass('qbuttondeactivated')) return;");
        // The label is the text after the last underscore in the button id, because the greedy
        // pattern removes everything up to it.
        script.addLine("          var label = bid.replace(/.*_/, '');");
        script.addLine("          "+checkedFunctionName+"(bid, label);");
        if (eventHandler.length() > 0) script.addLine("          " + eventHandler);
        script.addLine("        }");
        script.addLine("      );");
        script.addLine("    }");
        script.addLine(SliderHtmlBuilder.buildContinueCall(startupName));
        script.addLine("  </script>");
    }
}
