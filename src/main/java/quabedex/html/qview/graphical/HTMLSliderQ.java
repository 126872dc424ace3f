/*
 * Renders a numeric multi-item question as a table of horizontal sliders, one row per value label,
 * together with the CSS and scripts they need. The constructor and renderContent both build a
 * TemplateData holding one QuestionValue per label. renderContent then reads the slider properties
 * from the view settings and writes scoped CSS. It feeds a new SliderHtmlBuilder each row's
 * answer, step, limit and preset flag, then emits the title placeholders and the table.
 * renderBefore and renderAfter call the sliderHelper that renderContent assigns, so renderContent
 * must run first on the same instance.
 */
package quabedex.html.qview.graphical;

import java.io.File;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import quabedex.base.NumFormat;
import quabedex.base.QuestionValue;
import quabedex.base.RessourceAccessImpl;
import quabedex.base.ScreenType;
import quabedex.base.SurveyScriptCompiler;
import quabedex.base.TemplateData;
import quabedex.base.ValueLabelGroup;
import quabedex.base.AbstractQuestion;
import quabedex.base.BaseText;
import quabedex.base.GridItem;
import quabedex.base.LineBuffer;
import quabedex.base.NumDatalistQuestion;
import quabedex.base.NumericValue;
import quabedex.base.Variable;
import quabedex.base.misc.LatexTableBuilder;
import quabedex.html.qview.HTMLTools.CSSClass;
import quabedex.html.qview.HTMLTools.HTMLTag;
import quabedex.html.qview.InputItem;
import quabedex.html.qview.NumericQuestionView;
import quabedex.html.qview.QViewSettings;
import quabedex.html.qview.QuestionRows;
import quabedex.html.qview.QuestionnaireView;
import quabedex.html.qview.RowItem;
import quabedex.html.qview.TextItem;

/**
 * A NumericQuestionView whose per-row state lives in parallel arrays indexed by a running
 * input-row counter.
 */
public final class HTMLSliderQ extends NumericQuestionView
{
  /**
   * Maps a label index to the "don't know" button image path. fillMaps fills it, and renderContent
   * then replaces each entry with a media path or a default gif.
   */
  private HashMap<Integer,String>uncheckedButtonImages;
  private HashMap<Integer,String>checkedButtonImages;
  /**
   * Replaced on every renderContent call; it gathers per-row data and later writes the slider and
   * summary scripts.
   */
  private SliderHtmlBuilder sliderHelper;
  /**
   * Map containing QuestionValue objects used by the slider
   */
  private TemplateData variables;

  /**
   * The CSS layout value from the view settings, passed to the helper as its row count.
   */
  private int sliderIndex;

  private boolean showLabels;


  /**
   * Keys each QuestionValue as "<name>_<label index>", for example "q5_3" for label 3 of q5; with
   * no label group the map stays empty.
   */
  public HTMLSliderQ(NumDatalistQuestion q, ScreenType view, SurveyScriptCompiler compiler )
  {
    super(q, (QViewSettings)view);
    uncheckedButtonImages = new HashMap<Integer,String>();
    checkedButtonImages = new HashMap<Integer,String>();
    String varname = question.getName();
    
    variables = new TemplateData();
    ValueLabelGroup vlg;
    if( (vlg=((NumDatalistQuestion)question).getLabels())!=null )
      for( GridItem it: vlg.getValueLabels() )
      {
        QuestionValue qv = new QuestionValue( varname + "_" + it.getIndex() );
        variables.add(qv);
      }
  }


  /**
   * Relies on sliderHelper having been created by renderContent.
   */
  @Override
  public final void renderBefore(LineBuffer out)
  {
    sliderHelper.writeSliderScript(out);
  }


  /**
   * Writes the slider styles, the title and the table of slider rows.
   *
   * @param buf       line buffer
   * @param printMode stored in showLabels
   */
  @SuppressWarnings( "unused" )
  @Override
  protected final void renderContent( LineBuffer buf, boolean bHasfocus, boolean printMode, SurveyScriptCompiler compiler )
  {
    showLabels = printMode;
    RessourceAccessImpl ressources = (RessourceAccessImpl)(compiler.getResourceAccess());
    String surveyId = compiler.getSurveyId();
    NumDatalistQuestion doubleListQ = (NumDatalistQuestion)question;

    // When missing values are allowed, a row with no stored answer keeps a missing answer and is
    // flagged as preset instead of taking its start value as the answer.
    boolean isPreset=doubleListQ.isAllowMissing();

    
    //prefix for images in media folder
    String hostname = "./media/";
    // Configured images resolve under "./media/<environment name>/"; the default button gifs below
    // bypass this prefix.
    hostname += compiler.environment.getName() + "/";    
    
    String varname = doubleListQ.getName();
    // The label count sizes every per-handle array below.
    int numberOfBlock = doubleListQ.getLabels().getValueLabels().size();
    // Rebuilt here so each render works on fresh QuestionValue objects that the row loop then
    // updates.
    this.variables = new TemplateData();
    ValueLabelGroup vlg;
    if( (vlg=doubleListQ.getLabels())!=null )
      for( GridItem it: vlg.getValueLabels() )
      {
        QuestionValue qv = new QuestionValue( varname + "_" + it.getIndex() );
        this.variables.add(qv);
      }

    //read properties:
    QViewSettings vsHTML = (QViewSettings)doubleListQ.getScreenType();
    int index = doubleListQ.getTypeIndex();
    boolean hasInputFields = vsHTML.isInputEnabled(index);
    boolean bhasTitle = vsHTML.isWriteTitle( index );
    String naL = doubleListQ.getNaName();
    sliderIndex = vsHTML.getCssLayoutValue(index);

    // Only the unchecked and checked button maps and their two properties are supplied; the other
    // slots are passed as null.
    SliderHtmlBuilder.fillMaps(doubleListQ.getLabels().getValueLabels(), vsHTML.getProperty("sl_unspecified_button_unchecked", index), vsHTML.getProperty("sl_unspecified_button_checked", index), null, null, uncheckedButtonImages, checkedButtonImages, null, null);

    //Images
    for(Integer i : checkedButtonImages.keySet()) {
      String s;
      s = (checkedButtonImages.get(i) == null ? "./media/def_button_checked.gif" : hostname + checkedButtonImages.get(i));
      checkedButtonImages.put(i, s);
    }

    for(Integer i : uncheckedButtonImages.keySet()) {
      String s;
      s = (uncheckedButtonImages.get(i) == null ? "./media/def_button_unchecked.gif" : hostname + uncheckedButtonImages.get(i));
      uncheckedButtonImages.put(i, s);
    }

    Double maxSum;
    // Double.parseDouble throws NullPointerException for a missing property, so both an absent and
    // a non-numeric sl_maxSum leave maxSum null.
    try { maxSum = Double.parseDouble( vsHTML.getProperty( "sl_maxSum", index ) ); }
    catch(NumberFormatException nfe) { maxSum = null; }
    catch(NullPointerException npe) { maxSum = null; }

    // sl_mode in ("none", "modify", "block"):
    String mode = vsHTML.getProperty( "sl_mode", index );
    // Matching is case-insensitive and keeps the given casing for "block" and "modify"; anything
    // else, including null, becomes "none".
    if(mode == null || !(mode.equalsIgnoreCase("block") || mode.equalsIgnoreCase("modify")))
      mode = "none";

    // Set whenever sl_barColorLeft is present, even as empty or "transparent", or when a left bar
    // image could be measured.
    boolean useLeftBarColor = false;

    String barBorder = "1px solid #000000";
    String[] handleBorder = new String[numberOfBlock];
    for(int i = 0; i < numberOfBlock; i++) {
      handleBorder[i] = new String("1px solid #000000");
    }
    int barWidth;
    // Integer.parseInt throws NumberFormatException for null too, so a missing width falls back to
    // 250 and a missing height to 15.
    try { barWidth = Integer.parseInt( vsHTML.getProperty( "sl_barWidth", index ) ); }
    catch(NumberFormatException nfe) {  barWidth = 250;  }
    int barHeight;
    try { barHeight = Integer.parseInt( vsHTML.getProperty( "sl_barHeight", index ) ); }
    catch(NumberFormatException nfe) {  barHeight = 15;  }
    String barColor;
    String barColorTemp = vsHTML.getProperty( "sl_barColorLeft", index );
    String barColorLeft;
    if(barColorTemp == null)
      barColorLeft = "transparent";
    else {
      // Colours are given without '#': "ff0000" becomes "#ff0000", while an empty value,
      // "transparent" or "none" gives a transparent bar.
      if(barColorTemp.length() == 0 || (barColorTemp.equals("transparent") || barColorTemp.equals("none"))) {
        barColorLeft = "transparent";
      } else {
        barColorLeft = "#" + barColorTemp;
      }
      useLeftBarColor = true;
    }
    barColorTemp = vsHTML.getProperty( "sl_barColor", index );
    if(barColorTemp == null)
      barColor = "transparent";
    else {
      if(barColorTemp.length() == 0 || (barColorTemp.equals("transparent") || barColorTemp.equals("none"))) {
        barColor = "transparent";
      } else {
        barColor = "#" + barColorTemp;
      }
    }
    String barImage;
    String barImageTemp = vsHTML.getProperty( "sl_barImage", index );
    if(barImageTemp == null)
      barImage = "";
    else
      barImage = barImageTemp;
    // A measurable bar image overrides the bar width and height with its pixel size; the border is
    // dropped whether or not the size was read.
    if(barImage.length() > 0) {
      File imageFile = new File(ressources.getDisplayName(surveyId) + "/" + barImage);
      int[] size = LatexTableBuilder.getImageSize(imageFile);
      if(size != null) {
        barWidth = size[0];
        barHeight = size[1];
      }
      barImage = "url(" + hostname + barImage + ") 50% 50% repeat";
      barBorder = "none";
    }
    String barImageLeft;
    String barImageLeftTemp = vsHTML.getProperty( "sl_barImageLeft", index );
    if(barImageLeftTemp == null)
      barImageLeft = "";
    else
      barImageLeft = barImageLeftTemp;
    // The left image changes the size, border and left-colour flag only when its size can be read.
    if(barImageLeft.length() > 0) {
      File imageFile = new File(ressources.getDisplayName(surveyId) + "/" + barImageLeft);
      int[] size = LatexTableBuilder.getImageSize(imageFile);
      if(size != null) {
        barWidth = size[0];
        barHeight = size[1];
        barImageLeft = "url(" + hostname + barImageLeft + ") left repeat"; 
        barBorder = "none";
        useLeftBarColor = true;
      }
    }
    int[] xOffset = new int[numberOfBlock];
    int[] yOffset = new int[numberOfBlock];
    String[] temp;
    String temp2 = vsHTML.getProperty( "sl_imageWidth", index );
    if(temp2 == null)
      temp2 = "";
    // Space-separated list with one entry per handle; a missing or non-numeric entry repeats the
    // previous width, and the first defaults to 15. With "20 x" and three labels the widths are
    // 20, 20, 20.
    temp = temp2.trim().split(" ");
    Integer[] width = new Integer[numberOfBlock];
    for(int i = 0; i<numberOfBlock; i++) {
      try {
          width[i] = Integer.parseInt(temp[i]);
      } catch(NumberFormatException nfe) {
        if(i > 0)
          width[i] = width[i - 1];
        else
          width[i] = 15;
      } catch(IndexOutOfBoundsException ioobe) {
        if(i > 0)
          width[i] = width[i - 1];
        else
          width[i] = 15;
      }
    }
    
    temp2 = vsHTML.getProperty( "sl_imageHeight", index );
    if(temp2 == null)
      temp2 = "";
    // Same rule as the widths, with a first default of 25.
    temp = temp2.trim().split(" ");
    Integer[] height = new Integer[numberOfBlock];
    for(int i = 0; i<numberOfBlock; i++) {
      try {
          height[i] = Integer.parseInt(temp[i]);
      } catch(NumberFormatException nfe) {
        if(i > 0)
          height[i] = height[i - 1];
        else
          height[i] = 25;
      } catch(IndexOutOfBoundsException ioobe) {
        if(i > 0)
          height[i] = height[i - 1];
        else
          height[i] = 25;
      }
    }
    
    temp2 = vsHTML.getProperty( "sl_color", index );
    if(temp2 == null)
      temp2 = "";
    temp = temp2.trim().split(" ");
    String[] color = new String[numberOfBlock];
    // An empty token gives "e6e6e6", while a token past the end of the list repeats the previous
    // colour.
    for(int i = 0; i<numberOfBlock; i++) {
      try {
          if(temp[i].trim().length() > 0) {
            color[i] = temp[i];
          } else {
            color[i] = "e6e6e6";
          }
      } catch(IndexOutOfBoundsException ioobe) {
        if(i > 0)
          color[i] = color[i - 1];
        else
          color[i] = "e6e6e6";
      }
    }
    
    temp2 = vsHTML.getProperty( "sl_image", index );
    if(temp2 == null)
      temp2 = "";
    temp = temp2.trim().split(" ");
    String[] image = new String[numberOfBlock];
    // An entry past the end repeats the previous image, so a single image name applies to every
    // handle.
    for(int i = 0; i<numberOfBlock; i++) {
      try {
          if(temp[i].trim().length() > 0) {
            image[i] = temp[i];
          } else {
            image[i] = "";
          }
      } catch(IndexOutOfBoundsException ioobe) {
        if(i > 0)
          image[i] = image[i - 1];
        else
          image[i] = "";
      }
      // Without an image, the colour gets its '#'. A measurable image instead makes the handle
      // transparent and borderless and takes over its size.
      if(image[i].equals("")) {
        color[i] = "#" + color[i];
        xOffset[i] = -1;
        yOffset[i] = -1;
      } else {
        File imageFile = new File(ressources.getDisplayName(surveyId) + "/" + image[i]);
        int[] size = LatexTableBuilder.getImageSize(imageFile);
        if(size != null) {
          width[i] = size[0];
          height[i] = size[1];
          color[i] = "transparent";
          handleBorder[i] = "none";
        }
      }
    }
    
    for(int i = 0; i<numberOfBlock; i++) {
      if(!image[i].equals(""))
        image[i] = "url(" + hostname + image[i] + ") 50% 50%";
    }
    
    // Centres each handle. Width 15 gives xOffset -7 by integer division, and bar height 15 with
    // handle height 25 gives yOffset -5.
    for(int i = 0; i<numberOfBlock; i++) {
      xOffset[i] = -width[i]/2;
      yOffset[i] = (barHeight - height[i]) / 2; 
    }
    
    String[] visibility = new String[numberOfBlock];
    String visibilityTemp = vsHTML.getProperty( "sl_visibility", index );
    if(visibilityTemp == null)
      visibilityTemp = "";
    String[] visibilityTemp2 = visibilityTemp.trim().split(" ");
    // Only a "hidden" token, in any case, hides a handle; missing tokens leave it visible. The row
    // loop can still override this.
    for(int i = 0; i < visibility.length; i++)
    {
      visibility[i] = "visible";
      try
      {
        if(visibilityTemp2[i].trim().toLowerCase().equals("hidden"))
          visibility[i] = "hidden";
      } catch(IndexOutOfBoundsException ioobe) {}
    }

    buf.addLine( "<style type=\"text/css\">" );
    // Every rule is scoped to the question's div id so several slider questions on one page keep
    // separate styles.
    buf.addLine( "  #qdiv_" + varname +" .ui-slider-horizontal{ height:" + barHeight + "px; width:" + barWidth + "px; }" );
    buf.addLine( "  #qdiv_" + varname +" .ui-widget-content{ border:" + barBorder + "; background: " + barColor + " " + barImage + "; }" );
    buf.addLine( "  #qdiv_" + varname +" .ui-widget-header{ background: " + barColorLeft + " " + barImageLeft + "; }" );
    buf.addLine( "</style>" );

    //where to show the values
    ShowValuesEnum showValues = ShowValuesEnum.NONE;
    String showValuesString = vsHTML.getProperty( "sl_showValues", index );
    if(showValuesString != null) {
      showValuesString = showValuesString.trim();
      // "yes" and "right" both mean RIGHT; an unknown or missing value leaves NONE.
      if(showValuesString.equalsIgnoreCase("yes") || showValuesString.equalsIgnoreCase("right"))
        showValues = ShowValuesEnum.RIGHT;
      else if(showValuesString.equalsIgnoreCase("left"))
        showValues = ShowValuesEnum.LEFT;
      else if(showValuesString.equalsIgnoreCase("both"))
        showValues = ShowValuesEnum.BOTH;
      else if(showValuesString.equalsIgnoreCase("slider"))
        showValues = ShowValuesEnum.SLIDER;
    }

    String startValuesTemp = vsHTML.getProperty( "sl_startValues", index );
    if(startValuesTemp == null)
      startValuesTemp = "";
    // One start value per input row, in row order. Non-numeric tokens become null, and an empty
    // property gives a single null entry because splitting "" yields one empty token.
    String[] startValuesTemp2 = startValuesTemp.trim().split(" ");
    Double[] startValues = new Double[startValuesTemp2.length];
    for(int i = 0; i < startValuesTemp2.length; i++)
    {
      try {
        startValues[i] = Double.parseDouble(startValuesTemp2[i]);
      } catch(NumberFormatException nfe) {
        startValues[i] = null;
      }
    }

    //Step Size
    String stepSizeTemp = vsHTML.getProperty( "sl_stepSize", index );
    if (stepSizeTemp == null)
      stepSizeTemp = "";
    // Indexed by the same input-row counter as the start values.
    String[] stepSizeTemp2 = stepSizeTemp.trim().split(" ");

    // The maps passed here already hold the resolved image paths.
    sliderHelper = new SliderHtmlBuilder(varname, mode, maxSum, useLeftBarColor, uncheckedButtonImages, checkedButtonImages);
    sliderHelper.setRowCount(sliderIndex);
    sliderHelper.setShowHandleValue(showValues == ShowValuesEnum.SLIDER);

    boolean hasLeftLabels = false;
    boolean hasRightLabels = false;
    boolean hasUnspecify = false;
    // First pass over all labels: loads each stored value into its QuestionValue and finds which
    // optional columns any row needs.
    for( GridItem it : doubleListQ.getLabels().getValueLabels() )
    {
      int value = it.getIndex();

      String varname2 = varname + "_" + it.getIndex();
      QuestionValue var2 = (QuestionValue)variables.get(varname2);
      var2.updateValue( doubleListQ.getValue(value), it.getNumFormat() );

      InputItem item = new InputItem(it.getIndex(), it.getText(), it.isOpen(), it.getNumFormat());

      hasLeftLabels = hasLeftLabels || item.hasLabel();
      hasRightLabels = hasRightLabels || item.hasInputText();
      hasUnspecify = hasUnspecify || it.getNumFormat().hasSpecial();
    }

    //number of table columns
    int maxValues =  1 + (hasLeftLabels ?1:0) + (hasRightLabels?1:0) + (hasUnspecify?2:0);
    int cols = 3 +  maxValues;

    // With input disabled, only the bar style block above is written: no table, title or
    // placeholders.
    if( hasInputFields )
    {
      LineBuffer help = new LineBuffer();
      String input;
      int chars = vsHTML.getOpenFieldSize(index);  //size of open text inputs

      LinkedList listRows = doubleListQ.getLabels().collectItems( compiler.getRootChapter(),
                                                                     doubleListQ.getColumns() );
      QuestionRows rows = new QuestionRows(listRows);
      Iterator rowIterator = rows.iterator();

      // Counts input rows only, starting at -1 so the first input row uses index 0 in the
      // per-handle arrays, start values and step sizes.
      int counter = -1;

      while( rowIterator.hasNext() )
      {
        RowItem ditem = (RowItem)rowIterator.next();
        input = "";

        //input row: slider with labels and value fields
        if( !ditem.isText() )
        {
          counter++;
          InputItem item = (InputItem)ditem;
          int value = item.getNumber();
          sliderHelper.addAnswer(doubleListQ.getLabels().findLabel(new NumericValue(value)));

          NumFormat nf = item.getQuestion();
          // Bounds element 3 holds the decimal count. With 2 decimals and a special value of -99,
          // the "don't know" script receives -9900.0.
          int decimals = nf.getBounds()[3];
          int valueTimesDecimals =  SliderHtmlBuilder.powerOfTen(decimals);
          double missingSpecial = nf.getSpecialValue();

          String varname2 = varname+"_"+value;
          QuestionValue var2 = (QuestionValue)variables.get(varname2);
          //answer saved -> display:
          String css = var2.valid?QuestionnaireView.cssClassNames(CSSClass.NUMINPUT):QuestionnaireView.cssClassNames(CSSClass.NUMERROR);
          NumericValue answerValue = NumericValue.missing();
          NumericValue answerValue2 = NumericValue.missing();
          String answer = String.valueOf(var2.value);
          boolean setMoved = true; //has the handle been moved from its start position?

          // The default step is one unit of the last decimal: 2 decimals give 0.01. Only a
          // positive sl_stepSize token replaces it.
          double delta = 1d/Math.pow(10d, decimals);
          double handleDelta;
          try
          {
            if(stepSizeTemp2.length > counter && (handleDelta = Double.parseDouble(stepSizeTemp2[counter])) > 0)
            {
              delta = handleDelta;
            }
          } catch(NumberFormatException nfe) {}
          sliderHelper.addStep(delta);

          // Stored answers may use a comma as decimal separator, so it is swapped for a dot before
          // parsing; an unparsable answer stays missing.
          if( answer!=null && var2.value.isSet() && answer.length() > 0 )
          {
            //answer exists
            try
            {
              //number format exception possible
              //input is saved as number! but with , instead of .!
              answerValue.copyFrom(new NumericValue(Double.parseDouble(answer.replace(',', '.'))));
              // Both names now refer to the same object, so the limit below is the stored answer.
              answerValue2 = answerValue;
            }
            catch( NumberFormatException nfx )
            {}
          }
          else
          {
            //answer does not exist
            if(counter < startValues.length)
            {
              // With no stored answer, the start value becomes the handle limit and setMoved is
              // cleared. The visible answer takes the start value only when missing values are not
              // allowed.
              if(startValues[counter] == null) {
                answerValue2 = null;
              } else {
                answerValue2.copyFrom(new NumericValue(startValues[counter]));
              }
              setMoved = false;
              if(!isPreset && startValues[counter] != null)
                answerValue.copyFrom(new NumericValue(startValues[counter]));
            } else {
              answerValue2 = null;
            }
          }
          // Receives null when this row has no usable start value.
          sliderHelper.addLimit(answerValue2);
          if(isPreset && answerValue.isMissing())
          {
            sliderHelper.addPreset(true);
          }
          else
          {
            sliderHelper.addPreset(false);
          }


          // A "don't know" answer hides the handle. A real answer that was not just a start value
          // forces it visible even if sl_visibility said hidden.
          if(hasUnspecify && answerValue.equalsValue(missingSpecial))
          {
            visibility[counter] = "hidden";
          }
          else
            if(answerValue.isSet() && setMoved)
          {
            visibility[counter] = "visible";
          }

          // Two decimals give "#.00", so 0.5 formats as ".50" and becomes "0.50". Zero decimals
          // give "3." for 3, and the trailing dot is then removed.
          String answerFormat = "#.";
          for(int i = 0; i < decimals; i++) {
          answerFormat += "0";
          }
          DecimalFormat answerDecimalFormat = new DecimalFormat(answerFormat);
          String answerV;
          if(answerValue.isMissing())
            answerV = "";
          else {
            answerV = answerDecimalFormat.format(answerValue.value);
            // Normalises locales that format with a comma decimal separator.
            answerV = answerV.replace(",", ".");
            if(answerV.endsWith("."))
              answerV = answerV.replace(".", "");
            if(answerV.startsWith("."))
              answerV = "0" + answerV;
          }
          // The displayed text is "?" for a missing or "don't know" answer.
          String labelShow = (answerValue.isMissing() || (hasUnspecify && answerValue.equalsValue(missingSpecial)))?"?":answerV;

          //JavaScript for the handle
          if(showValues == ShowValuesEnum.SLIDER) {
            input += "\n";
            input +=
                "    <script type='text/javascript'>\n" +
                "      $(document).ready(function() { " +
                      "$(\"#" + varname2 + "_slider\").find(\".ui-slider-handle\").text(\"" +labelShow +"\"); " +
                      "});\n" +
                "    </script>";
          }

          //slider container
          String sliderDiv = "<div id=\"" + varname2 + "_slider\"></div>";

          //input is after the slider:
          String type = (showValues == ShowValuesEnum.RIGHT || showValues == ShowValuesEnum.BOTH) ? "text" : "hidden";
          // The readonly field only shows the value. The hidden "<name>_<n>n" field carries the
          // real value, tagged with varname "<name>.<n>".
          String inputRight2 = "<input readonly=\"readonly\" "
                    + "value=\"" + labelShow + "\" "
                    + "type=\""+type+"\" "
                    + "class=\""+css+"\" "
                    + "size=\""+(nf.getWidth()+5)+"\" "
                    + "name=\""+varname2+"nShow\">";
          inputRight2 += "<input type=\"hidden\" "
                  + "qvariable qtype=\"num\" "
                  + "varname=\"" + varname + "." + value + "\" "
                  + "value=\"" + answerV + "\" "
                  + "name=\"" + varname2 + "n\">";

          //add another input at the left of the slider
          type = (showValues == ShowValuesEnum.LEFT || showValues == ShowValuesEnum.BOTH) ? "text" : "hidden";
          String inputLeft2 = "<input readonly=\"readonly\" "
              + "value=\"" + labelShow + "\" "
              + "type=\""+type+"\" "
              + "class=\""+css+"\" "
              + "size=\""+(nf.getWidth()+5)+"\" "
              + "name=\""+varname2+"nShowLeft\">";

          String inputLeft; 
          String inputRight;
          //label texts
          inputLeft = item.getLabel();
          inputRight = item.getInputText();
          // Open labels get a text input in place of their first "@open", prefilled with the
          // stored open value.
          if(item.isOpen())
          {
            Variable on = compiler.getVariable(doubleListQ.getOpenKey(value));
            String currentValue = (on==null)?"":on.toIntegerString();
            inputLeft = insertOpenInput( question, inputLeft, value, chars, currentValue );
            inputRight = insertOpenInput( question, inputRight, value, chars, currentValue );
          }
          // An "@slider(file)" tag, in any letter case, in the left label sets this row's handle
          // image and is removed from the label. The greedy group runs to the last ')'.
          Pattern p = Pattern.compile("@[sS]{1}[lL]{1}[iI]{1}[dD]{1}[eE]{1}[rR]{1}\\((.*)\\)");
          Matcher m = p.matcher(inputLeft);
          if(m.find()) {
            image[counter] = m.group(1);
            inputLeft = m.replaceAll("");
            File imageFile = new File(ressources.getDisplayName(surveyId) + "/" + image[counter]);
            int[] size = LatexTableBuilder.getImageSize(imageFile);
            if(size != null) {
              width[counter] = size[0];
              height[counter] = size[1];
              color[counter] = "transparent";
              handleBorder[counter] = "none";
              image[counter] = "url(" + hostname + image[counter] + ") 50% 50%";
              xOffset[counter] = -width[counter]/2;
              yOffset[counter] = (barHeight - height[counter]) / 2;
            }
          }
          // The per-row style block. The rule with the row id styles only this handle, while the
          // .ui-state-default rule is scoped to the whole question div.
          buf.addLine( "<style type=\"text/css\">" );
          buf.addLine( "  #qdiv_" + varname +" #" + varname2 + "_slider .ui-slider-handle {width:" + width[counter] + "px; height:" + height[counter] + "px; line-height:" + height[counter] + "px; border:" + handleBorder[counter] + "; background:" + color[counter] + " " + image[counter] + "; top:" + (yOffset[counter]-1) + "px; margin-left: " + xOffset[counter] + "px; visibility:" + visibility[counter] + ";}" );
          buf.addLine( "  #qdiv_" + varname +" .ui-state-default, #qdiv_" + varname + " .ui-widget-content .ui-state-default{ border:" + handleBorder[counter] + "; background:" + color[counter] + " " + image[counter] + "; }" );
          buf.addLine( "</style>" );

          String qCss = "";
          //first: value field on the left
          input += "\n    " + QuestionnaireView.buildCell(null, null, 1, 1, inputLeft2, CSSClass.QSLIDERVALUECELL);

          //Left Label only if it exists
          if(hasLeftLabels)
            input += "\n    " + QuestionnaireView.buildCell(null, null, 1, 1, inputLeft, CSSClass.QLABELTEXTCELL, CSSClass.QSLIDERLEFTLABELCELL);

          //the slider itself
          input += "\n    " + QuestionnaireView.buildFullCell(null, null, 1, 1, sliderDiv, "padding: 0px " + width[counter]/2 + "px;", qCss, CSSClass.QSLIDERCELL);

          //Right Label only if it exists
          if(hasRightLabels)
            input += "\n    " + QuestionnaireView.buildCell(null, null, 1, 1, inputRight, CSSClass.QLABELTEXTCELL, CSSClass.QSLIDERRIGHTLABELCELL);

          //Dont-Know-Button only if it exists
          if(hasUnspecify)
          {
            String imds;
            // The checked image is shown only when the stored value equals the special value; both
            // maps are keyed by the label's value.
            if(!(var2.value.isMissing()) && var2.value.value == missingSpecial) {
              imds = checkedButtonImages.get(value);
            } else {
              imds = uncheckedButtonImages.get(value);
            }
            // The click handler receives the special value scaled by 10^decimals.
            imds = "<img onclick=\"" + varname + "_unspecify(" + value + ", " + (missingSpecial*valueTimesDecimals) + ");\" align=\"center\" id=\"" + varname + "_bi_" + value + "\" src=\"" + imds + "\">";
            
            input += "\n    " + QuestionnaireView.buildCell(null, null, 1, 1, imds, CSSClass.QSLIDERUNSPECIFYBUTTONCELL);
            input += "\n    " + QuestionnaireView.buildCell(null, null, 1, 1, naL, CSSClass.QSLIDERUNSPECIFYTEXTCELL);
          }

          input += "\n    " + QuestionnaireView.buildCell(null, null, 1, 1, inputRight2, CSSClass.QSLIDERVALUECELL);
          
          input += "\n    " + QuestionnaireView.buildCell(null, null, 1, 1, "", CSSClass.QSLIDERSTATECELL);

          help.addLine( input );
        }
        else
          help.addLine( "\n    " + QuestionnaireView.buildStyledCell(null, null, cols, 1,
                                                                        ((TextItem)ditem).getText(),
                                                                    QuestionnaireView.cssClassNames(CSSClass.QTEXTLABELCELL) ));
      } //while

      boolean sum = false;
      boolean rest = false;
      //display title (if any)
      if( bhasTitle )
      {
        String str = "";

        BaseText title = doubleListQ.getTitleValue();
        if( title!=null )
          str = title.toString();
        
        if(str.length() > 0) {
        
          // The sum pattern accepts any letter prefix before "_sum", but replacement happens only
          // when the title contains "@slider_sum" in some case.
          String patternSUM = "@[a-zA-Z]+_[sS]{1}[uU]{1}[mM]{1}";
          String patternRest = "@[a-zA-Z]+_[rR]{1}[eE]{1}[sS]{1}[tT]{1}(\\(\\s*-?\\d*\\.?\\d+\\s*\\))?";
          String htmlSUM 
            = placeholderSpan(varname, "inline-block", "sum", CSSClass.QSLIDERSUM);

          String htmlREST 
          = placeholderSpan(varname, "inline-block", "rest", CSSClass.QSLIDERREST);

          if(str.toLowerCase().contains("@slider_sum")) {
              sum = true;
              str = str.replaceAll(patternSUM, htmlSUM);
          }
          if(str.toLowerCase().contains("@slider_rest"))  {
            rest = true;
            // Dropping the pattern's final '?' makes the "(number)" part required. So two pieces
            // mean a total was given, as in "@slider_rest(100)", which calls setTotal(100.0).
            String[] temping = str.split(patternRest.substring(0, patternRest.length()-1), 2);
            if(temping.length > 1) {
              temping = str.split("(?i)@slider_rest", 2);
              String temping2 = temping[1];
              try
              {
                Double tempDouble = Double.parseDouble(temping2.substring(1, temping2.indexOf(')')));
                sliderHelper.setTotal(tempDouble);
              } catch(NumberFormatException nfe) {}
            }
            str = str.replaceAll(patternRest, htmlREST);
          }
          buf.addLine( "  "+QuestionnaireView.wrapInTag(HTMLTag.DIV, str, CSSClass.QTITLE)+"\n" );
        }
      }
      // Without the title tags, hidden spans are still written, so spans named "<name>_sum" and
      // "<name>_rest" exist either way.
      if(!sum)
        buf.addLine(placeholderSpan(varname, "none", "sum", CSSClass.QSLIDERSUM));
      if(!rest)
        buf.addLine(placeholderSpan(varname, "none", "rest", CSSClass.QSLIDERREST));

      int itemsPerCol = vsHTML.getMaxLabelsPerCol(index);
      buf.addLine( "<table class=\""+QuestionnaireView.cssClassNames(CSSClass.QTABLE)+"\">\n" );
      // Lays out the collected cell lines, up to itemsPerCol label rows per column, with cols
      // columns per row.
      QuestionnaireView.appendRows(buf, itemsPerCol, help, "none", listRows, cols);
      buf.addLine( "</table>\n" );
    }
  }

  @Override
  public final void renderAfter(SurveyScriptCompiler compiler,LineBuffer buf)
  {
    // Uses the helper filled during renderContent.
    sliderHelper.writeSummaryScript(buf);
  }

  /**
   * Creates a placeholder template span
   */
  private static String placeholderSpan(String qname, String displayType, String spanType, CSSClass... classes)
  {
    // For ("q1", "none", "sum") this returns a span named "q1_sum" with style display:none and
    // initial text 0.
    String cs = QuestionnaireView.cssClassNames(classes);
    return "<span name=\"" + qname + "_" + spanType + "\" class=\"" + cs + "\" style=\"display:" + displayType + ";\">0</span>";
  }

  /**
   * Replaces an open: input for a value.
   * @param question question owning the open input
   * @param fieldText field containing '@open' tag
   * @param value e.g. 1
   * @param size size of the text field
   * @param currentValue value shown in the text field
   * @return  modified text
   */
  private static String insertOpenInput(AbstractQuestion question, String fieldText, int value, int size, String currentValue )
  {
    String output = fieldText;
    int i;

    // Only the first "@open" is replaced, and i+5 skips exactly its five characters. The input is
    // named by the question's open key for this value.
    if( (i=fieldText.indexOf("@open")) >=0 )
      output = fieldText.substring(0, i)
               + "<input type=\"text\""
               + " name=\"" + question.getOpenKey(value) +"\""
               + " size=\"" + size +"\""
               + " value=\""+escapeAttribute(currentValue)+"\""
               + ">"
               + fieldText.substring(i+5);

    return output;
  }

  /**
   * Encodes a text for use inside a double-quoted HTML attribute.
   */
  private static String escapeAttribute(String text)
  {
    // Null yields an empty string. Only the five characters that can close or break a quoted
    // attribute are encoded, so a"b becomes a&quot;b.
    if( text==null )
      return "";
    StringBuilder sb = new StringBuilder(text.length());
    for( int k = 0; k < text.length(); k++ )
    {
      char c = text.charAt(k);
      switch( c )
      {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  /** Las posibles representaciones de los valores para un slider visual
   */
  private enum ShowValuesEnum {
      /**
       * no mostrar el valor
       */
      NONE,
      /**
       * poner valor a la izquierda
       */
      LEFT,
      /**
       * poner valor a la derecha
       */
      RIGHT,
      /**
       * poner valor a AMBOS LADOS
       */
      BOTH,
      /**
       * poner valor a la posicion de slider
       */
      SLIDER
  }
}
