/*
 * Collects the display settings of a questionnaire's "html" section and serves them back by time
 * index. The constructor stores the option map and sets typeIndex to 1. prepare then seeds every
 * setting with its default at that index. createParts walks the section's command tokens, raising
 * typeIndex once per stored change and writing the new value into the matching ValueTimeline, the
 * TemplateData property set, the cancel-menu list or the finished-screen field. The getters read a
 * setting back for a caller-supplied index, or for the current typeIndex when they take none.
 * prepare must run before createParts or any getter, since until then every timeline field is
 * null.
 */
package quabedex.html.qview;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import quabedex.base.AesDecryptAction;
import quabedex.base.BaseText;
import quabedex.base.LineBuffer;
import quabedex.base.MessageReporter;
import quabedex.base.PageRenderer;
import quabedex.base.BuildConfig;
import quabedex.base.Property;
import quabedex.base.ScreenType;
import quabedex.base.SurveyScriptCompiler;
import quabedex.base.TemplateData;
import quabedex.base.ValueTimeline;
import quabedex.base.tokenizer.Token;
import quabedex.base.tokenizer.TokenList;

/**
 * QViewSettings - This class is a container for QView settings
 */

@SuppressWarnings({"unchecked", "rawtypes"})
public final class QViewSettings extends ScreenType implements PageRenderer
{
  // Option map handed in by the constructor; it is stored as given and returned unchanged by
  // getOptions.
  private final Map<String, String> options;

  // standard button with texts and source to images
  private ValueTimeline continueButtonText,
                        backButtonText,
                        cancelButtonText,
                        cancelButtonSrc,
                        continueButtonSrc,
                        backButtonSrc;
  // class names
  private ValueTimeline singleQClass,
                        multiQClass,
                        numQClass,
                        openQClass,
                        singleGridQClass,
                        multiGridQClass,
                        singleQSelectStyle,
                        gridErrorColor;
  // predefined text
  private ValueTimeline titlePreText,
                        titlePostText,
                        fp1Text,
                        fp2Text,
                        fp3Text,
                        fp4Text,
                        fp5Text,
                        fp6Text,
                        fp7Text,
                        fp8Text,
                        fp9Text,
                        fp10Text,
                        singleMultiTrClass,
                        cssLayout,
                        cssLayoutValue,
                        javaScriptSingleMode,
                        errorPreText,
                        errorPostText,
                        cancelMenuDefault,
                        cancelMenuErrorMsg;
  // variables concerning values
  private ValueTimeline gridItemWidth,
                        gridItemHeight,
                        gridButtonWidth,
                        gridInsetWidth,
                        textAreaCols,
                        textAreaRows,
                        labelOpenCols,
                        labelOpenRows,
                        openFieldSize,
                        singleQFormat,
                        pbarWidth,
                        maxLabelsPerCol,
                        singleMultiTableWidth,
                        singleMultiCellPadding,
                        singleMultiCellSpacing,
                        singleMultiButtonColWidth;
  // boolean variables
  private ValueTimeline inputEnabled,
                        showSingleQValues,
                        showQuestionName,
                        singleQAutoSubmit,
                        continueButtonEnabled,
                        backButtonEnabled,
                        cancelButtonEnabled,
                        selectLanguageEnabled,
                        highlightTable,
                        highlightColor,
                        numQTable,
                        highlightGridError,
                        javaScriptSingleCheck,
                        javaScriptAutoOpenLabel,
                        writeQText,
                        writeTitle,
                        writePreText,
                        writePostText,
                        labelSpan,
                        singleValuesAlwaysActivated,
                        singleQTableLabelsFirst,
                        showIndividualErrors;

  // conditions
  private ValueTimeline continueButtonCnd,
                        backButtonCnd,
                        cancelButtonCnd,
                        cancelMenu;  // for storing cancel menu
  // Holds a LineBuffer of colour strings, one per token of the last accepted gridbgcolors command,
  // or null until such a command has been read.
  private ValueTimeline gridBgColors;

  // Named free-form properties, each a Property carrying its own time-stamped values; addproperty
  // and setproperty add entries here, and changeproperty and setproperty update them.
  private TemplateData properties;  // for storing properties (addProperty, changeProperty and setProperty)

  // Set only by the finishedscreen command, with the last such command winning; it is not
  // time-stamped, so it has no history the way the timelines do.
  private String finishedScreenText; // text for finished screen

  // Compiler stored by prepare; createParts uses it only to forward the browsernavigationmessage
  // command, while cancel-menu entries go to the compiler passed to createParts instead.
  private SurveyScriptCompiler session;
  // Attached from outside through setHandler; nothing else in this class reads or sets it, so it
  // is null until setHandler runs.
  private SectionTemplate handler;


  /**
   * QViewSettings initial constructor (before compilation of the questionnaire).
   * @param options  map with options
   */

  public QViewSettings(Map<String, String> options)
  {
    // The map is kept as a reference, so later changes the caller makes to it show through
    // getOptions.
    this.options = options;
    // Starting index; prepare stamps every default at this value, so command-set values begin at
    // 2.
    typeIndex = 1;
  }


  // Seeds every setting with its default, stamped at the current typeIndex, and keeps the compiler
  // for later use. It must run before createParts, because createParts calls put on these
  // timelines and would fail on the null fields otherwise. Calling it again replaces all timelines
  // and the property set with fresh defaults and clears the finished-screen text. The change
  // history recorded by earlier createParts calls is dropped, but typeIndex is not reset.
  @Override
  public final void prepare(SurveyScriptCompiler session)
  {
    // Kept for createParts, which reaches the browser-navigation message through this compiler.
    this.session = session;

    // The button texts and image sources start as plain strings; image sources start empty, and
    // createParts replaces them with whatever text the matching command assigns.
    continueButtonText = new ValueTimeline("weiter", typeIndex);
    backButtonText     = new ValueTimeline("zurück", typeIndex);
    cancelButtonText   = new ValueTimeline("abbrechen", typeIndex);

    cancelButtonSrc   = new ValueTimeline("", typeIndex);
    continueButtonSrc = new ValueTimeline("", typeIndex);
    backButtonSrc     = new ValueTimeline("", typeIndex);

    // Each of the question class names starts as the literal "default", which the class getters
    // return until a matching command changes it.
    singleQClass = new ValueTimeline("default", typeIndex);
    multiQClass  = new ValueTimeline("default", typeIndex);
    numQClass    = new ValueTimeline("default", typeIndex);
    openQClass   = new ValueTimeline("default", typeIndex);
    singleGridQClass = new ValueTimeline("default", typeIndex);
    multiGridQClass  = new ValueTimeline("default", typeIndex);
    singleQSelectStyle = new ValueTimeline("", typeIndex);
    // Default colour string for grid errors, returned verbatim by getGridErrorColor until a
    // griderrorcolor command replaces it.
    gridErrorColor     = new ValueTimeline("FF0000", typeIndex);

    titlePreText  = new ValueTimeline("", typeIndex);
    titlePostText = new ValueTimeline("", typeIndex);
    fp1Text       = new ValueTimeline("", typeIndex);
    fp2Text       = new ValueTimeline("", typeIndex);
    fp3Text       = new ValueTimeline("", typeIndex);
    fp4Text       = new ValueTimeline("", typeIndex);
    fp5Text       = new ValueTimeline("", typeIndex);
    fp6Text       = new ValueTimeline("", typeIndex);
    fp7Text       = new ValueTimeline("", typeIndex);
    fp8Text       = new ValueTimeline("", typeIndex);
    fp9Text       = new ValueTimeline("", typeIndex);
    fp10Text      = new ValueTimeline("", typeIndex);
    // Row class for single/multi tables starts as the literal "none".
    singleMultiTrClass = new ValueTimeline("none", typeIndex);

    // No layout name by default, so getCssLayout returns null until a csslayout command is read.
    cssLayout      = new ValueTimeline(null, typeIndex);

    // Starts at "deactivate", one of the two values the javascriptsinglemode command accepts, so
    // the timeline only ever holds "deactivate" or "deselect".
    javaScriptSingleMode = new ValueTimeline("deactivate", typeIndex);

    errorPreText  = new ValueTimeline("", typeIndex);
    errorPostText = new ValueTimeline("", typeIndex);

    // Cancel-menu placeholder and error text; their getters take no index and read at the current
    // typeIndex.
    cancelMenuDefault  = new ValueTimeline("---", typeIndex);
    cancelMenuErrorMsg = new ValueTimeline("Fehler bei cancelMenu", typeIndex);

    // Format code 1 is the one createParts stores for the value "standard", so the default matches
    // an explicit "standard".
    singleQFormat = new ValueTimeline(new Integer(1), typeIndex);

    // Numeric companion to cssLayout; createParts always updates both under the same index.
    cssLayoutValue = new ValueTimeline(new Integer(2), typeIndex);

    // Grid sizes start at fixed integers; getters unbox them to int, so each of these timelines
    // must always hold an Integer.
    gridItemWidth  = new ValueTimeline(new Integer(200), typeIndex);
    gridItemHeight = new ValueTimeline(new Integer(100), typeIndex);
    gridButtonWidth = new ValueTimeline(new Integer(120), typeIndex);
    gridInsetWidth = new ValueTimeline(new Integer(40), typeIndex);

    textAreaCols = new ValueTimeline(new Integer(60), typeIndex);
    textAreaRows = new ValueTimeline(new Integer(8), typeIndex);
    labelOpenCols = new ValueTimeline(new Integer(60), typeIndex);
    labelOpenRows = new ValueTimeline(new Integer(1), typeIndex);
    // Open answer size default; the openfieldsize command replaces it with the parsed integer from
    // its assigned value.
    openFieldSize = new ValueTimeline(new Integer(20), typeIndex);

    pbarWidth = new ValueTimeline(new Integer(200), typeIndex);

    // Integer.MAX_VALUE is the same value createParts stores for the keyword "default", so
    // omitting the command and writing "default" behave alike.
    maxLabelsPerCol = new ValueTimeline(Integer.MAX_VALUE, typeIndex);
    // Table width and button column width start at 0, and padding and spacing start at 1.
    singleMultiTableWidth = new ValueTimeline(new Integer(0), typeIndex);
    singleMultiCellPadding = new ValueTimeline(new Integer(1), typeIndex);
    singleMultiCellSpacing = new ValueTimeline(new Integer(1), typeIndex);
    singleMultiButtonColWidth = new ValueTimeline(new Integer(0), typeIndex);

    // Boolean switches; the is... getters unbox these, so every value put into these timelines
    // must be a Boolean.
    showSingleQValues        = new ValueTimeline(new Boolean(false), typeIndex);
    showQuestionName         = new ValueTimeline(new Boolean(false), typeIndex);
    showIndividualErrors     = new ValueTimeline(new Boolean(false), typeIndex);
    // Input and the continue button start enabled, while the back and cancel buttons start
    // disabled.
    inputEnabled             = new ValueTimeline(new Boolean(true), typeIndex);
    continueButtonEnabled    = new ValueTimeline(new Boolean(true), typeIndex);
    backButtonEnabled        = new ValueTimeline(new Boolean(false), typeIndex);
    cancelButtonEnabled      = new ValueTimeline(new Boolean(false), typeIndex);
    selectLanguageEnabled    = new ValueTimeline(new Boolean(false), typeIndex);
    highlightTable           = new ValueTimeline(new Boolean(false), typeIndex);
    numQTable                = new ValueTimeline(new Boolean(true), typeIndex);
    highlightGridError       = new ValueTimeline(new Boolean(false), typeIndex);
    javaScriptSingleCheck    = new ValueTimeline(new Boolean(false), typeIndex);
    javaScriptAutoOpenLabel  = new ValueTimeline(new Boolean(false), typeIndex);
    // The title, question text, pre-text and post-text writing switches all start on.
    writeTitle               = new ValueTimeline(new Boolean(true), typeIndex);
    writeQText               = new ValueTimeline(new Boolean(true), typeIndex);
    writePreText             = new ValueTimeline(new Boolean(true), typeIndex);
    writePostText            = new ValueTimeline(new Boolean(true), typeIndex);
    labelSpan                = new ValueTimeline(new Boolean(false), typeIndex);
    singleValuesAlwaysActivated = new ValueTimeline(new Boolean(true), typeIndex);
    singleQTableLabelsFirst = new ValueTimeline(new Boolean(true), typeIndex);
    singleQAutoSubmit        = new ValueTimeline(new Boolean(false), typeIndex);

    // Highlight colour is stored as a string and kept verbatim, without case folding, when
    // changed.
    highlightColor     = new ValueTimeline("FFFFFF", typeIndex);

    // A null condition is the same value createParts stores when a command assigns "none", so the
    // default and "none" read back alike.
    continueButtonCnd = new ValueTimeline(null, typeIndex);
    backButtonCnd     = new ValueTimeline(null, typeIndex);
    cancelButtonCnd   = new ValueTimeline(null, typeIndex);

    // No cancel menu until a cancelmenu command supplies a list of entries.
    cancelMenu = new ValueTimeline(null, typeIndex);

    gridBgColors = new ValueTimeline(null, typeIndex);
    // Cleared here, so a repeated prepare also forgets an earlier finishedscreen value.
    finishedScreenText = null;

    // A fresh property set per prepare; properties from an earlier run are not carried over.
    properties = new TemplateData();
  }


  /**
   * processCommands reads all commands of the html section which adjust the appearance
   * of controls in the questionnaire. Only command tokens are taken into account;
   * the first token holds the command name, the value is read
   * with the static function AesDecryptAction.getAssignedName.
   * The commands addproperty, changeproperty and setproperty handle any further properties.
   *
   * @param commands - command list
   * @param section  - current section
   * @param RPT      - debug reporter
   * @param SuSc     - compiler used for the cancel menu entries
   */

  @Override
  public final void createParts(List<Token> commands, String section, MessageReporter RPT,
                              SurveyScriptCompiler SuSc)
  {
    // Commands of any other section are ignored completely, and the comparison is case-sensitive,
    // so only the exact name "html" is processed.
    if (!section.equals("html"))
    {
      return;
    }

    // Raw iterator over the command list; each element is cast to Token before its kind is
    // checked.
    for (Iterator iter = commands.iterator(); iter.hasNext(); )
    {

      Token t;
      // Tokens whose kind is not 1 are skipped without any report; the others are treated as a
      // TokenList.
      if (((t = (Token) iter.next()).getKind() != 1)) continue;

      // The sub-tokens of one command: element 0 is the command name and the rest carry its
      // arguments, read by position below.
      Token aa[] = ((TokenList) t).getTokenArray();

      PreLength:
      {
        // An empty command leaves the labelled block at once, so it produces neither the debug
        // print nor the "invalid html property" error.
        if (aa.length <= 0) break PreLength;

        // Set by each branch that handles the command; if it is still false at the end, an error
        // is reported in debug mode.
        boolean accepted = false;

        // Lower-casing the name makes commands case-insensitive; "ContinueButtonText" and
        // "continuebuttontext" both match the first branch.
        String tk = aa[0].getText().toLowerCase();
        RPT.printDebugObject((Object) ("html: " + tk));

        // Each stored change raises typeIndex first and stamps the value with the new number.
        // After prepare typeIndex is 1; a first command sets it to 2, so the timeline holds the
        // default at 1 and the new text at 2, and a later change would be stamped 3. This branch
        // is a separate if, not part of the else-if chain below; a matching command runs through
        // that chain without another match, so accepted stays true.
        if (tk.equals("continuebuttontext"))
        {

          typeIndex += 1;
          continueButtonText.put(AesDecryptAction.getAssignedName(aa, RPT), typeIndex);
          accepted = true;
        }

        // Start of the else-if chain, in which at most one branch handles a given command name.
        if (tk.equals("browsernavigationmessage"))
        {
          typeIndex += 1;
          // The value is not kept in this class; it goes to the browser message object of the
          // compiler saved by prepare, and typeIndex is still raised.
          session.getBrowserMessage().applyAnswer(AesDecryptAction.getAssignedName(aa, RPT), session);
          accepted = true;
        }
        else if (tk.equals("backbuttontext"))
        {
          typeIndex += 1;
          backButtonText.put(AesDecryptAction.getAssignedName(aa, RPT), typeIndex);
          accepted = true;
        }
        else if (tk.equals("cancelbuttontext"))
        {
          typeIndex += 1;
          cancelButtonText.put(AesDecryptAction.getAssignedName(aa, RPT), typeIndex);
          accepted = true;
        }
        else if (tk.equals("cancelbuttonsrc"))
        {
          typeIndex += 1;
          cancelButtonSrc.put(AesDecryptAction.getAssignedName(aa, RPT), typeIndex);
          accepted = true;
        }
        else if (tk.equals("continuebuttonsrc"))
        {
          typeIndex += 1;
          continueButtonSrc.put(AesDecryptAction.getAssignedName(aa, RPT), typeIndex);
          accepted = true;
        }
        else if (tk.equals("backbuttonsrc"))
        {
          typeIndex += 1;
          backButtonSrc.put(AesDecryptAction.getAssignedName(aa, RPT), typeIndex);
          accepted = true;
        }
        else if (tk.equals("singleqclass"))
        {
          typeIndex += 1;
          singleQClass.put(AesDecryptAction.getAssignedName(aa, RPT), typeIndex);
          accepted = true;
        }
        else if (tk.equals("multiqclass"))
        {
          typeIndex += 1;
          multiQClass.put(AesDecryptAction.getAssignedName(aa, RPT), typeIndex);
          accepted = true;
        }
        else if (tk.equals("numqclass"))
        {
          typeIndex += 1;
          numQClass.put(AesDecryptAction.getAssignedName(aa, RPT), typeIndex);
          accepted = true;
        }
        else if (tk.equals("openqclass"))
        {
          typeIndex += 1;
          openQClass.put(AesDecryptAction.getAssignedName(aa, RPT), typeIndex);
          accepted = true;
        }
        else if (tk.equals("singlegridqclass"))
        {
          typeIndex += 1;
          singleGridQClass.put(AesDecryptAction.getAssignedName(aa, RPT), typeIndex);
          accepted = true;
        }
        else if (tk.equals("multigridqclass"))
        {
          typeIndex += 1;
          multiGridQClass.put(AesDecryptAction.getAssignedName(aa, RPT), typeIndex);
          accepted = true;
        }
        else if (tk.equals("singleqselectstyle"))
        {
          typeIndex += 1;
          singleQSelectStyle.put(AesDecryptAction.getAssignedName(aa, RPT), typeIndex);
          accepted = true;
        }
        else if (tk.equals("griderrorcolor"))
        {
          typeIndex += 1;
          gridErrorColor.put(AesDecryptAction.getAssignedName(aa, RPT), typeIndex);
          accepted = true;
        }
        else if (tk.equals("titlepretext"))
        {
          typeIndex += 1;
          titlePreText.put(AesDecryptAction.getAssignedName(aa, RPT), typeIndex);
          accepted = true;
        }
        else if (tk.equals("titleposttext"))
        {
          typeIndex += 1;
          titlePostText.put(AesDecryptAction.getAssignedName(aa, RPT), typeIndex);
          accepted = true;
        }
        else if (tk.equals("fp1"))
        {
          typeIndex += 1;
          fp1Text.put(AesDecryptAction.getAssignedName(aa, RPT), typeIndex);
          accepted = true;
        }
        else if (tk.equals("fp2"))
        {
          typeIndex += 1;
          fp2Text.put(AesDecryptAction.getAssignedName(aa, RPT), typeIndex);
          accepted = true;
        }
        else if (tk.equals("fp3"))
        {
          typeIndex += 1;
          fp3Text.put(AesDecryptAction.getAssignedName(aa, RPT), typeIndex);
          accepted = true;
        }
        else if (tk.equals("fp4"))
        {
          typeIndex += 1;
          fp4Text.put(AesDecryptAction.getAssignedName(aa, RPT), typeIndex);
          accepted = true;
        }
        else if (tk.equals("fp5"))
        {
          typeIndex += 1;
          fp5Text.put(AesDecryptAction.getAssignedName(aa, RPT), typeIndex);
          accepted = true;
        }
        else if (tk.equals("fp6"))
        {
          typeIndex += 1;
          fp6Text.put(AesDecryptAction.getAssignedName(aa, RPT), typeIndex);
          accepted = true;
        }
        else if (tk.equals("fp7"))
        {
          typeIndex += 1;
          fp7Text.put(AesDecryptAction.getAssignedName(aa, RPT), typeIndex);
          accepted = true;
        }
        else if (tk.equals("fp8"))
        {
          typeIndex += 1;
          fp8Text.put(AesDecryptAction.getAssignedName(aa, RPT), typeIndex);
          accepted = true;
        }
        else if (tk.equals("fp9"))
        {
          typeIndex += 1;
          fp9Text.put(AesDecryptAction.getAssignedName(aa, RPT), typeIndex);
          accepted = true;
        }
        else if (tk.equals("singlemultitrclass"))
        {
          typeIndex += 1;
          singleMultiTrClass.put(AesDecryptAction.getAssignedName(aa, RPT), typeIndex);
          accepted = true;
        }
        else if (tk.equals("csslayout"))
        {
          // we need 2 commands
          typeIndex += 1;
          // The layout name comes from the third token and the number from the fifth, each read by
          // readCssLayoutArg. If the command does not have the required shape, the layout is
          // stored as null and, in debug mode, the error is reported once for each of the two
          // calls.
          cssLayout.put((Object)readCssLayoutArg(aa, 1, RPT), typeIndex);
          // Stamped with the same index as cssLayout, so both halves of the layout change take
          // effect together.
          cssLayoutValue.put(new Integer((AesDecryptAction.parseIntSafe(readCssLayoutArg(aa, 2, RPT)))), typeIndex);
          accepted = true;
        }
        else if (tk.equals("numqinputtype"))
        {   // deprecated - but we ignore this command rather than generate error
          // Obsolete command: it is accepted so no error follows, and it consumes no index.
          RPT.reportDebugWarning("NumQInputType is obsolete.");
          accepted = true;
        }
        else if (tk.equals("javascriptsinglemode"))
        {
          // Lower-cased before checking, so "Deselect" is stored as "deselect". Any other value
          // leaves accepted false, consumes no index, and reaches the invalid-property error.
          String val = AesDecryptAction.getAssignedName(aa, RPT).toLowerCase();
          if ((val.equals("deactivate")) || (val.equals("deselect")))
          {
            typeIndex += 1;
            javaScriptSingleMode.put((Object)val, typeIndex);
            accepted = true;
          }
        }
        else if (tk.equals("errorpretext"))
        {
          typeIndex += 1;
          errorPreText.put(AesDecryptAction.getAssignedName(aa, RPT), typeIndex);
          accepted = true;
        }
        else if (tk.equals("errorposttext"))
        {
          typeIndex += 1;
          errorPostText.put(AesDecryptAction.getAssignedName(aa, RPT), typeIndex);
          accepted = true;
        }
        else if (tk.equals("cancelmenudefault"))
        {
          typeIndex += 1;
          cancelMenuDefault.put(AesDecryptAction.getAssignedName(aa, RPT), typeIndex);
          accepted = true;
        }
        else if (tk.equals("cancelmenuerrormsg"))
        {
          typeIndex += 1;
          cancelMenuErrorMsg.put(AesDecryptAction.getAssignedName(aa, RPT), typeIndex);
          accepted = true;
        }
        else if (tk.equals("fp10"))
        {
          typeIndex += 1;
          fp10Text.put(AesDecryptAction.getAssignedName(aa, RPT), typeIndex);
          accepted = true;
        }
        else if (tk.equals("pbarwidth"))
        {
          typeIndex += 1;
          // Numeric commands parse the assigned text through parseIntSafe and box it, keeping the
          // Integer type that the int getters rely on.
          pbarWidth.put(new Integer(AesDecryptAction.parseIntSafe(AesDecryptAction.getAssignedName(aa, RPT))),
                            typeIndex);
          accepted = true;
        }
        else if (tk.equals("textareacols"))
        {
          typeIndex += 1;
          textAreaCols.put(new Integer(AesDecryptAction.parseIntSafe(AesDecryptAction.getAssignedName(aa, RPT))), typeIndex);
          accepted = true;
        }
        else if (tk.equals("textarearows"))
        {
          typeIndex += 1;
          textAreaRows.put(new Integer(AesDecryptAction.parseIntSafe(AesDecryptAction.getAssignedName(aa, RPT))), typeIndex);
          accepted = true;
        }
        else if (tk.equals("labelopencols"))
        {
          typeIndex += 1;
          labelOpenCols.put(new Integer(AesDecryptAction.parseIntSafe(AesDecryptAction.getAssignedName(aa, RPT))), typeIndex);
          accepted = true;
        }
        else if (tk.equals("labelopenrows"))
        {
          typeIndex += 1;
          labelOpenRows.put(new Integer(AesDecryptAction.parseIntSafe(AesDecryptAction.getAssignedName(aa, RPT))), typeIndex);
          accepted = true;
        }
        else if (tk.equals("openfieldsize"))
        {
          typeIndex += 1;
          openFieldSize.put(new Integer(AesDecryptAction.parseIntSafe(AesDecryptAction.getAssignedName(aa, RPT))), typeIndex);
          accepted = true;
        }
        else if (tk.equals("maxlabelspercol"))
        {
          typeIndex += 1;
          String val = AesDecryptAction.getAssignedName(aa, RPT);
          int num;
          // The keyword is matched case-insensitively; "Default" also yields Integer.MAX_VALUE,
          // the same value prepare seeds.
          if (val.toLowerCase().equals("default"))
          {
            num = Integer.MAX_VALUE;
          }
          else
          {
            num = (new Integer(AesDecryptAction.parseIntSafe(val))).intValue();
          }
          // num is autoboxed to Integer, matching the type the getter unboxes.
          maxLabelsPerCol.put(num, typeIndex);
          accepted = true;
        }
        else if (tk.equals("singlemulticellpadding"))
        {
          typeIndex += 1;
          singleMultiCellPadding.put(new Integer(AesDecryptAction.parseIntSafe(AesDecryptAction.getAssignedName(aa, RPT))),
                        typeIndex);
          accepted = true;
        }
        else if (tk.equals("singlemulticellspacing"))
        {
          typeIndex += 1;
          singleMultiCellSpacing.put(new Integer(AesDecryptAction.parseIntSafe(AesDecryptAction.getAssignedName(aa, RPT))),
                     typeIndex);
          accepted = true;
        }
        else if (tk.equals("singlemultitablewidth"))
        {
          typeIndex += 1;
          singleMultiTableWidth.put(new Integer(AesDecryptAction.parseIntSafe(AesDecryptAction.getAssignedName(aa, RPT))), typeIndex);
          accepted = true;
        }
        else if (tk.equals("singlemultibuttoncolwidth"))
        {
          typeIndex += 1;
          singleMultiButtonColWidth.put(new Integer(AesDecryptAction.parseIntSafe(AesDecryptAction.getAssignedName(aa, RPT))),
                      typeIndex);
          accepted = true;
        }
        else if (tk.equals("showquestionname"))
        {
          typeIndex += 1;
          String val = AesDecryptAction.getAssignedName(aa, RPT);
          // Yes/no commands convert the assigned text with parseYesNo and box the result, keeping
          // the Boolean type the is... getters unbox.
          showQuestionName.put(new Boolean(AesDecryptAction.parseYesNo(val, RPT)), typeIndex);
          accepted = true;
        }
        else if  (tk.equals("showsingleqvalues") ||
                  tk.equals("showlabelvalues"))
        {
          typeIndex += 1;
          String val = AesDecryptAction.getAssignedName(aa, RPT);
          showSingleQValues.put(new Boolean(AesDecryptAction.parseYesNo(val, RPT)), typeIndex);
          accepted = true;
          // Both spellings set the same timeline; only the older spelling triggers a warning, and
          // only in debug mode.
          if (RPT.isDebug())
          {
            if (tk.equals("showsingleqvalues"))
            {
              RPT.reportWarning("ShowSingleQValues is obsolete. Use ShowLabelValues instead.");
            }
          }
        }
        else if (tk.equals("singleqautosubmit"))
        {
          typeIndex += 1;
          String val = AesDecryptAction.getAssignedName(aa, RPT);
          singleQAutoSubmit.put(new Boolean(AesDecryptAction.parseYesNo(val, RPT)), typeIndex);
          accepted = true;
        }
        else if (tk.equals("input"))
        {
          typeIndex += 1;
          String val = AesDecryptAction.getAssignedName(aa, RPT);
          inputEnabled.put(new Boolean(AesDecryptAction.parseYesNo(val, RPT)), typeIndex);
          accepted = true;
        }
        else if (tk.equals("continuebutton"))
        {
          typeIndex += 1;
          String val = AesDecryptAction.getAssignedName(aa, RPT);
          continueButtonEnabled.put(new Boolean(AesDecryptAction.parseYesNo(val, RPT)), typeIndex);
          accepted = true;
        }
        else if (tk.equals("backbutton"))
        {
          typeIndex += 1;
          String val = AesDecryptAction.getAssignedName(aa, RPT);
          backButtonEnabled.put(new Boolean(AesDecryptAction.parseYesNo(val, RPT)), typeIndex);
          accepted = true;
        }
        else if (tk.equals("cancelbutton"))
        {
          typeIndex += 1;
          String val = AesDecryptAction.getAssignedName(aa, RPT);
          cancelButtonEnabled.put(new Boolean(AesDecryptAction.parseYesNo(val, RPT)), typeIndex);
          accepted = true;
        }
        else if (tk.equals("selectlanguage"))
        {
          typeIndex += 1;
          String val = AesDecryptAction.getAssignedName(aa, RPT);
          selectLanguageEnabled.put(new Boolean(AesDecryptAction.parseYesNo(val, RPT)), typeIndex);
          accepted = true;
        }
        else if (tk.equals("htmltable"))
        {
          typeIndex += 1;
          // Accepted with only a debug warning, but unlike numqinputtype it still raises typeIndex
          // even though nothing is stored.
          if (RPT.isDebug()) RPT.reportWarning(tk+" is obsolete");
          accepted = true;
        }
        else if (tk.equals("highlighttable"))
        {
          typeIndex += 1;
          String val = AesDecryptAction.getAssignedName(aa, RPT);
          highlightTable.put(new Boolean(AesDecryptAction.parseYesNo(val, RPT)), typeIndex);
          accepted = true;
        }
        else if (tk.equals("numqtable"))
        {
          typeIndex += 1;
          String val = AesDecryptAction.getAssignedName(aa, RPT);
          numQTable.put(new Boolean(AesDecryptAction.parseYesNo(val, RPT)), typeIndex);
          accepted = true;
        }
        else if (tk.equals("highlightgriderror"))
        {
          typeIndex += 1;
          String val = AesDecryptAction.getAssignedName(aa, RPT);
          highlightGridError.put(new Boolean(AesDecryptAction.parseYesNo(val, RPT)), typeIndex);
          accepted = true;
        }
        else if (tk.equals("javascriptsinglecheck"))
        {
          typeIndex += 1;
          String val = AesDecryptAction.getAssignedName(aa, RPT);
          javaScriptSingleCheck.put(new Boolean(AesDecryptAction.parseYesNo(val, RPT)), typeIndex);
          accepted = true;
        }
        else if (tk.equals("javascriptautoopenlabel"))
        {
          typeIndex += 1;
          String val = AesDecryptAction.getAssignedName(aa, RPT);
          javaScriptAutoOpenLabel.put(new Boolean(AesDecryptAction.parseYesNo(val, RPT)), typeIndex);
          accepted = true;
        }
        else if (tk.equals("singlevaluesalwaysactivated"))
        {
          typeIndex += 1;
          String val = AesDecryptAction.getAssignedName(aa, RPT);
          singleValuesAlwaysActivated.put(new Boolean(AesDecryptAction.parseYesNo(val, RPT)), typeIndex);
          accepted = true;
        }
        else if (tk.equals("singleqtablelabelsfirst"))
        {
          typeIndex += 1;
          String val = AesDecryptAction.getAssignedName(aa, RPT);
          singleQTableLabelsFirst.put(new Boolean(AesDecryptAction.parseYesNo(val, RPT)), typeIndex);
          accepted = true;
        }
        else if (tk.equals("showindividualerrors"))
        {
          typeIndex += 1;
          String val = AesDecryptAction.getAssignedName(aa, RPT);
          showIndividualErrors.put(new
          Boolean(AesDecryptAction.parseYesNo(val, RPT)), typeIndex);
          accepted = true;
        }
        else if (tk.equals("writeqtext"))
        {
          typeIndex += 1;
          String val = AesDecryptAction.getAssignedName(aa, RPT);
          writeQText.put(new Boolean(AesDecryptAction.parseYesNo(val, RPT)), typeIndex);
          accepted = true;
        }
        else if (tk.equals("writetitle"))
        {
          typeIndex += 1;
          String val = AesDecryptAction.getAssignedName(aa, RPT);
          writeTitle.put(new Boolean(AesDecryptAction.parseYesNo(val, RPT)), typeIndex);
          accepted = true;
        }
        else if (tk.equals("writepretext"))
        {
          typeIndex += 1;
          String val = AesDecryptAction.getAssignedName(aa, RPT);
          writePreText.put(new Boolean(AesDecryptAction.parseYesNo(val, RPT)), typeIndex);
          accepted = true;
        }
        else if (tk.equals("writeposttext"))
        {
          typeIndex += 1;
          String val = AesDecryptAction.getAssignedName(aa, RPT);
          writePostText.put(new Boolean(AesDecryptAction.parseYesNo(val, RPT)), typeIndex);
          accepted = true;
        }
        else if (tk.equals("labelspan"))
        {
          typeIndex += 1;
          String val = AesDecryptAction.getAssignedName(aa, RPT);
          labelSpan.put(new Boolean(AesDecryptAction.parseYesNo(val, RPT)), typeIndex);
          accepted = true;
        }
        else if (tk.equals("highlightcolor"))
        {
          typeIndex += 1;
          String val = AesDecryptAction.getAssignedName(aa, RPT);
          // Stored exactly as written, with no case folding or validation.
          highlightColor.put((Object)val, typeIndex);
          accepted = true;
        }
        else if (tk.equals("continuebuttoncnd"))
        {
          typeIndex += 1;
          String val = AesDecryptAction.getAssignedName(aa, RPT);
          // Only the exact lower-case word "none" maps to null, which matches the default; "None"
          // would be stored as a literal condition string.
          if (val.equals("none")) val = null;
          continueButtonCnd.put((Object)val, typeIndex);
          accepted = true;
        }
        else if (tk.equals("backbuttoncnd"))
        {
          typeIndex += 1;
          String val = AesDecryptAction.getAssignedName(aa, RPT);
          if (val.equals("none")) val = null;
          backButtonCnd.put((Object)val, typeIndex);
          accepted = true;
        }
        else if (tk.equals("cancelbuttoncnd"))
        {
          typeIndex += 1;
          String val = AesDecryptAction.getAssignedName(aa, RPT);
          if (val.equals("none")) val = null;
          cancelButtonCnd.put((Object)val, typeIndex);
          accepted = true;
        }
        else if (tk.equals("singleqformat"))
        {
          typeIndex += 1;
          String val = AesDecryptAction.getAssignedName(aa, RPT);
          // Value matching is case-sensitive. For example, "select" stores code 3, while an
          // unrecognized value stores nothing but still raises typeIndex and counts as accepted,
          // so no error is reported.
          if (val.equals("standard"))
          {
            singleQFormat.put(new Integer(1), typeIndex);
          }
          else if (val.equals("table"))
          {
            singleQFormat.put(new Integer(2), typeIndex);
          }
          else if (val.equals("select"))
          {
            singleQFormat.put(new Integer(3), typeIndex);
          }
          accepted = true;
        }
        else if (tk.equals("addproperty"))
        {    // define a new property, used in template or survey
          // The deprecation warning appears in debug mode even when the command is malformed and
          // then rejected below.
          if (RPT.isDebug())
          {
            RPT.reportWarning("deprecated command: "+tk+". Use 'setProperty' instead.");
          }
          // The command must be the name plus one nested list; aa is then replaced by that list,
          // so the next length check counts key and value.
          if ((aa.length==2) && (aa[1].getKind() == 4))
          {
            aa = ((TokenList)aa[1]).getTokenArray();
            if (aa.length == 2)
            {
              Token[] bb = aa;
              String key = bb[0].getText();
              String value = bb[1].getText();

              if (RPT.isDebug())
              {
                // A duplicate key is reported only in debug mode, and the property is still added
                // afterwards.
                if (properties.contains(key))
                {    // add new property but already declared
                  RPT.reportError("duplicate property: " + key);
                }
                // Key comparison here ignores case, and the result is only a warning; the property
                // is stored either way.
                if (key.equalsIgnoreCase("maxNumAnswers") ||
                    key.equalsIgnoreCase("minNumAnswers"))
                {
                  RPT.reportWarning("deprecated property "+key + ". Use HTML parameter instead.");
                }
              }
              // The Property is created with its first value stamped at the new index, so
              // getProperty for earlier indices depends on how Property answers before its first
              // stamp.
              typeIndex += 1;
              Property property = new Property(key, value, typeIndex);
              properties.add(property);
              accepted = true;
            }
          }
        }
        else if (tk.equals("changeproperty"))
        {     // change current property in survey or template
          if (RPT.isDebug())
          {
            RPT.reportWarning("deprecated command: "+tk+". Use 'setProperty' instead.");
          }
          // Same shape rule as addproperty: the name plus one nested list of exactly key and
          // value.
          if ((aa.length == 2) && (aa[1].getKind() == 4))
          {
            aa = ((TokenList)aa[1]).getTokenArray();
            if (aa.length == 2)
            {
              Token[] bb = aa;
              String key = bb[0].getText();
              String value = bb[1].getText();

              // now search for property
              Property property = (Property) properties.get(key);
              // The unknown-key error is reported only in debug mode.
              if ((RPT.isDebug()) && (property == null))
              { // undefined property
                RPT.reportError("unknown property: " + key);
              }
              // An unknown key consumes no index and leaves accepted false, so debug mode reports
              // both "unknown property" and "invalid html property".
              if (property != null)
              {
                typeIndex += 1;
                property.setValue(value, typeIndex);
                accepted = true;
              }
            }
          }
        }
        else if (tk.equals("setproperty"))
        { // define a new property or change an existing one
          // The same two-token nested shape is required here, but without any deprecation warning.
          if ( (aa.length == 2) && (aa[1].getKind() == 4) )
          {
            aa = ((TokenList)aa[1]).getTokenArray();
            if (aa.length == 2)
            {
              Token[] bb = aa;
              String key = bb[0].getText();
              String value = bb[1].getText();

              // The index is raised before the lookup, so both the add branch and the update
              // branch stamp the same number.
              typeIndex += 1;
              Property property = (Property) properties.get(key);
              if (property == null)
              {    // add new Property
                properties.add(new Property(key, value, typeIndex));
              }
              else
              {
                property.setValue(value, typeIndex);
              }
              accepted = true;

              // The check ignores case and runs after the value is stored, so it only adds a
              // warning in debug mode.
              if (key.equalsIgnoreCase("sl_image") && RPT.isDebug())
              {
                RPT.reportWarning("deprecated property 'sl_slider'. Use @slider() in labeltext instead.");
              }
            }
          }
        }
        else if (tk.equals("cancelmenu"))
        {
          // Requires exactly three tokens with element 1 of kind 8; element 2 is taken as the list
          // of menu texts.
          if ( aa.length == 3 && aa[1].getKind() == 8 )
          {
            Token[] bb = ((TokenList)aa[2]).getTokenArray();
            List items = new LinkedList();
            // Each text is registered with the compiler passed in as SuSc under the name "_cm_"
            // plus its position. Numbering restarts at 0 for every cancelmenu command, so a second
            // menu reuses names such as "_cm_0".
            for ( int i=0; i<bb.length; i++ )
            {
              String s = bb[i].getText();
              // SLS might be used
              BaseText e = SuSc.addEntry("_cm_"+i, s); // add a new entry in the pool
              items.add(e);
            }
            // The whole list of entries is stamped as one value, so a later cancelmenu command
            // replaces the menu rather than extending it.
            typeIndex += 1;
            cancelMenu.put((Object)items, typeIndex);
            accepted = true;
          }
        }
        else if (tk.equals("griditemwidth"))
        {
          // The grid size commands follow the same numeric pattern, each replacing its Integer
          // under a new index.
          typeIndex += 1;
          gridItemWidth.put(new Integer(AesDecryptAction.parseIntSafe(AesDecryptAction.getAssignedName(aa, RPT))),
                            typeIndex);
          accepted = true;
        }
        else if (tk.equals("griditemheight"))
        {
          typeIndex += 1;
          gridItemHeight.put(new Integer(AesDecryptAction.parseIntSafe(AesDecryptAction.getAssignedName(aa, RPT))),
                             typeIndex);
          accepted = true;
        }
        else if (tk.equals("gridbuttonwidth"))
        {
          typeIndex += 1;
          gridButtonWidth.put(new Integer(AesDecryptAction.parseIntSafe(AesDecryptAction.getAssignedName(aa, RPT))),
                             typeIndex);
          accepted = true;
        }
        else if (tk.equals("gridinsetwidth"))
        {
          typeIndex += 1;
          gridInsetWidth.put(new Integer(AesDecryptAction.parseIntSafe(AesDecryptAction.getAssignedName(aa, RPT))),
                             typeIndex);
          accepted = true;
        }
        else if (tk.equals("gridbgcolors"))
        {
          // The index is raised before the shape check, so a rejected gridbgcolors command still
          // consumes one.
          typeIndex += 1;
          if ((aa[1].getKind() == 8) &&
              (aa[2].getKind() == 4))
          {
            // Every token of the nested list becomes one colour string, kept in order; for
            // example, three tokens give a LineBuffer of three entries.
            aa = ((TokenList) aa[2]).getTokenArray();
            String[] bb = new String[aa.length];
            for (int qq=0; qq < aa.length; qq++)
            {
              String val = aa[qq].getText();
              bb[qq] = val;
            }
            LineBuffer gridBgc = new LineBuffer(bb); // stores list
            gridBgColors.put(gridBgc, typeIndex);
            accepted = true;
          }
        }
        else if (tk.equals("finishedscreen"))
        {    // show these text before finished screen - supports placeholder for SL
          BuildConfig.isPreviewMode();
          RPT.reportDebugWarning("FinishedScreen is deprecated. Please use file finished.msg instead.");
          // Not time-stamped: the field is overwritten directly, and the deprecation warning is
          // issued through reportDebugWarning.
          finishedScreenText = AesDecryptAction.getAssignedName(aa, RPT);
          accepted = true;
        }
        // Commands that reach no branch, or that a branch rejects, end up here; outside debug mode
        // they are dropped silently.
        if (!accepted)
        {
          if (RPT.isDebug()) RPT.reportError("invalid html property");
        }
      }
    }
  }


  /**
   * getOptions returns the options passed to the constructor
   * @return options ==>  Map<String, String>
   */

  public final Map<String, String> getOptions()     { return options; }


  /**
   * getContinueButtonText - standard continue button text
   * @param n_now - time context
   * @return String
   */

  public final String getContinueButtonText(int n_now)
  { return (String)continueButtonText.valueAt(n_now); }


  /**
   * getBackButtonText - standard back button text
   * @param n_now - time context
   * @return String
   */

  public final String getBackButtonText(int n_now)
  { return (String)backButtonText.valueAt(n_now); }


  /**
   * getCancelButtonText - standard cancel button text
   * @param n_now - time context
   * @return String
   */

  public final String getCancelButtonText(int n_now)
  { return (String)cancelButtonText.valueAt(n_now); }


  /**
   * getCancelButtonSrc - standard image for cancel button
   * @param n_now - time context
   * @return String
   */

  public final String getCancelButtonSrc(int n_now)
  { return (String)cancelButtonSrc.valueAt(n_now); }


  /**
   * getContinueButtonSrc - standard image for continue button
   * @param n_now - time context
   * @return String
   */

  public final String getContinueButtonSrc(int n_now)
  { return (String)continueButtonSrc.valueAt(n_now); }


  /**
   * getBackButtonSrc - standard image for back button
   * @param n_now - time context
   * @return String
   */

  public final String getBackButtonSrc(int n_now)
  { return (String)backButtonSrc.valueAt(n_now); }


  /**
   * getHighlightColor - color for highlighted questions in table layout
   * @param n_now - time context
   * @return String
   */

  public final String getHighlightColor(int n_now)
  { return (String)highlightColor.valueAt(n_now); }


  /**
   * getContinueButtonCnd - condition for continue button
   * @param n_now - time context
   * @return String
   */

  public final String getContinueButtonCnd(int n_now)
  { return (String)continueButtonCnd.valueAt(n_now); }


  /**
   * getBackButtonCnd - condition for back button
   * @param n_now - time context
   * @return String
   */

  public final String getBackButtonCnd(int n_now)
  { return (String)backButtonCnd.valueAt(n_now); }


  /**
   * getCancelButtonCnd - condition for cancel button
   * @param n_now - time context
   * @return String
   */

  public final String getCancelButtonCnd(int n_now)
  { return (String)cancelButtonCnd.valueAt(n_now); }


  /**
   * getSingleQClass - CSS class for single questions
   * @param n_now - time context
   * @return String
   */

  public final String getSingleQClass(int n_now)
  { return (String)singleQClass.valueAt(n_now); }


  /**
   * getMultiQClass - CSS class for multiple questions choice
   * @param n_now - time context
   * @return String
   */

  public final String getMultiQClass(int n_now)
  { return (String)multiQClass.valueAt(n_now); }


  /**
   * getNumQClass - CSS class for number question
   * @param n_now - time context
   * @return String
   */

  public final String getNumQClass(int n_now)
  { return (String)numQClass.valueAt(n_now); }


  /**
   * getSingleGridQClass
   * @param n_now - time context
   * @return String
   */

  public final String getSingleGridQClass(int n_now)
  { return (String)singleGridQClass.valueAt(n_now); }


  /**
   * getMultiGridQClass
   * @param n_now - time context
   * @return String
   */

  public final String getMultiGridQClass(int n_now)
  { return (String)multiGridQClass.valueAt(n_now); }


  /**
   * getSingleQSelectStyle
   * @param n_now - time context
   * @return String
   */

  public final String getSingleQSelectStyle(int n_now)
  { return (String)singleQSelectStyle.valueAt(n_now); }


  /**
   * getGridErrorColor
   * @param n_now - time context
   * @return String
   */

  public final String getGridErrorColor(int n_now)
  { return (String)gridErrorColor.valueAt(n_now); }


  /**
   * getTitlePreText
   * @param n_now - time context
   * @return String
   */

  public final String getTitlePreText(int n_now)
  { return (String)titlePreText.valueAt(n_now); }


  /**
   * getTitlePostText
   * @param n_now - time context
   * @return String
   */

  public final String getTitlePostText(int n_now)
  { return (String)titlePostText.valueAt(n_now); }


  /**
   * getSingleMultiTrClass
   * @param n_now - time context
   * @return String
   */

  public final String getSingleMultiTrClass(int n_now)
  { return (String)singleMultiTrClass.valueAt(n_now); }


  /**
   * getcssLayout
   * @param n_now - time context
   * @return String
   */

  public final String getCssLayout(int n_now)
  { return (String)cssLayout.valueAt(n_now); }


  /**
   * getJavaScriptSingleMode - for deselect in single question
   * @param n_now - time context
   * @return String
   */

  public final String getJavaScriptSingleMode( int n_now)
  { return (String)javaScriptSingleMode.valueAt(n_now); }


  /**
   * getcssLayoutValue
   * @param n_now - time context
   * @return int
   */

  public final int getCssLayoutValue(int n_now)
  { return (Integer)cssLayoutValue.valueAt(n_now); }


  /**
   * getErrorPreText
   * @return String
   */

  public final String getErrorPreText()
  { return (String)errorPreText.valueAt(typeIndex); }


  /**
   * getCancelMenuDefault
   * @return String
   */

  public final String getCancelMenuDefault()
  { return (String)cancelMenuDefault.valueAt(typeIndex); }


  /**
   * getCancelMenuErrorMsg
   * @return String
   */

  public final String getCancelMenuErrorMsg()
  { return (String)cancelMenuErrorMsg.valueAt(typeIndex); }


  /**
   * getErrorPostText
   * @return String
   */

  public final String getErrorPostText()
  { return (String)errorPostText.valueAt(typeIndex); }


  /**
   * getGridItemWidth
   * @param n_now - time context
   * @return int
   */

  public final int getGridItemWidth(int n_now)
  { return (Integer)gridItemWidth.valueAt(n_now); }


  /**
   * getGridItemHeight
   * @param n_now - time context
   * @return int
   */

  public final int getGridItemHeight(int n_now)
  { return (Integer)gridItemHeight.valueAt(n_now); }


  /**
   * getGridButtonWidth - CSS width of button cells
   * @param n_now - time context
   * @return int
   */

  public final int getGridButtonWidth(int n_now)
  { return (Integer)gridButtonWidth.valueAt(n_now); }


  /**
   * getGridInsetWidth - CSS width of insert cells
   * @param n_now - time context
   * @return int
   */

  public final int getGridInsetWidth(int n_now)
  { return (Integer)gridInsetWidth.valueAt(n_now); }


  /**
   * getTextAreaCols
   * @param n_now - time context
   * @return int
   */

  public final int getTextAreaCols(int n_now)
  { return (Integer)textAreaCols.valueAt(n_now); }


  /**
   * getTextAreaRows
   * @param n_now - time context
   * @return int
   */

  public final int getTextAreaRows(int n_now)
  { return (Integer)textAreaRows.valueAt(n_now); }


  /**
   * getLabelOpenCols
   * @param n_now - time context
   * @return int
   */

  public final int getLabelOpenCols(int n_now)
  { return (Integer)labelOpenCols.valueAt(n_now); }


  /**
   * getLabelOpenRows
   * @param n_now - time context
   * @return int
   */

  public final int getLabelOpenRows(int n_now)
  { return (Integer)labelOpenRows.valueAt(n_now); }


  /**
   * getOpenFieldSize
   * @param n_now - time context
   * @return int
   */

  public final int getOpenFieldSize(int n_now)
  { return (Integer)openFieldSize.valueAt(n_now); }


  /**
   * getSingleQFormat
   * @param n_now - time context
   * @return int
   */

  public final int getSingleQFormat(int n_now)
  { return (Integer)singleQFormat.valueAt(n_now); }


  /**
   * getPbarWidth
   * @param n_now - time context
   * @return int
   */

  public final int getPbarWidth(int n_now)
  { return (Integer)pbarWidth.valueAt(n_now); }


  /**
   * getMaxLabelsPerCol
   * @param n_now - time context
   * @return int
   */

  public final int getMaxLabelsPerCol(int n_now)
  { return (Integer)maxLabelsPerCol.valueAt(n_now); }


  /**
   * getSingleMultiTableWidth
   * @param n_now - time context
   * @return int
   */

  public final int getSingleMultiTableWidth(int n_now)
  { return (Integer)singleMultiTableWidth.valueAt(n_now); }


  // Returns the padding stored for the given index, 1 unless a singlemulticellpadding command
  // changed it; unboxing relies on the timeline holding an Integer.
  public final int getSingleMultiCellPadding(int n_now)
  { return (Integer)singleMultiCellPadding.valueAt(n_now); }


  /**
   * getSingleMultiCellSpacing
   * @param n_now - time context
   * @return int
   */

  public final int getSingleMultiCellSpacing(int n_now)
  { return (Integer)singleMultiCellSpacing.valueAt(n_now); }


  /**
   * getSingleMultiButtonColWidth
   * @param n_now - time context
   * @return int
   */

  public final int getSingleMultiButtonColWidth(int n_now)
  { return (Integer)singleMultiButtonColWidth.valueAt(n_now); }


  /**
   * isInputEnabled is standard for questionnaire.
   * @param n_now - type context (time) now changed through user interaction
   * @return boolean
   */

  public final boolean isInputEnabled(int n_now)
  { return ((Boolean)inputEnabled.valueAt(n_now)).booleanValue(); }


  /**
   * isShowQuestionName is for debugging
   * @param n_now - type context (time) now changed through user interaction
   * @return boolean
   */

  public final boolean isShowQuestionName(int n_now)
  { return ((Boolean)showQuestionName.valueAt(n_now)).booleanValue(); }


  /**
   * isShowSingleQValues
   * @param n_now - type context (time) now changed through user interaction
   * @return boolean
   */

  public final boolean isShowSingleQValues(int n_now)
  { return ((Boolean)showSingleQValues.valueAt(n_now)).booleanValue(); }


  /**
   * isSingleQAutoSubmit
   * @param n_now - type context (time) now changed through user interaction
   * @return boolean
   */

  public final boolean isSingleQAutoSubmit(int n_now)
  { return ((Boolean)singleQAutoSubmit.valueAt(n_now)).booleanValue(); }


  /**
   * isContinueButtonEnabled
   * @param n_now - type context (time) now changed through user interaction
   * @return boolean
   */

  public final boolean isContinueButtonEnabled(int n_now)
  { return ((Boolean)continueButtonEnabled.valueAt(n_now)).booleanValue(); }


  /**
   * isBackButtonEnabled
   * @param n_now - type context (time) now changed through user interaction
   * @return boolean
   */

  public final boolean isBackButtonEnabled(int n_now)
  { return ((Boolean)backButtonEnabled.valueAt(n_now)).booleanValue(); }


  /**
   * isCancelButtonEnabled
   * @param n_now - type context (time) now changed through user interaction
   * @return boolean
   */

  public final boolean isCancelButtonEnabled(int n_now)
  { return ((Boolean)cancelButtonEnabled.valueAt(n_now)).booleanValue(); }


  /**
   * isHighlightTable
   * @param n_now - type context (time) now changed through user interaction
   * @return boolean
   */

  public final boolean isHighlightTable(int n_now)
  { return ((Boolean)highlightTable.valueAt(n_now)).booleanValue(); }


  /**
   * isNumQTable
   * @param n_now - type context (time) now changed through user interaction
   * @return boolean
   */

  public final boolean isNumQTable(int n_now)
  { return ((Boolean)numQTable.valueAt(n_now)).booleanValue(); }


  /**
   * isHighlightGridError
   * @param n_now - type context (time) now changed through user interaction
   * @return boolean
   */

  public final boolean isHighlightGridError(int n_now)
  { return ((Boolean)highlightGridError.valueAt(n_now)).booleanValue(); }


  /**
   * isJavaScriptAutoOpenLabel
   * @param n_now - type context (time) now changed through user interaction
   * @return boolean
   */

  public final boolean isJavaScriptAutoOpenLabel(int n_now)
  { return ((Boolean)javaScriptAutoOpenLabel.valueAt(n_now)).booleanValue(); }


  /**
   * isJavaScriptSingleCheck - indicates, if JavaScript input check is active in single question
   * @param n_now - type context (time) now changed through user interaction
   * @return boolean
   */

  public final boolean isJavaScriptSingleCheck(int n_now)
  { return ((Boolean)javaScriptSingleCheck.valueAt(n_now)).booleanValue(); }


  // Returns whether labels come first in single question tables, true by default and changed by
  // the singleqtablelabelsfirst command.
  public final boolean isSingleQTableLabelsFirst(int n_now)
  { return ((Boolean)singleQTableLabelsFirst.valueAt(n_now)).booleanValue(); }


  /**
   * isShowIndividualErrors
   * @param n_now - type context (time) now changed through user interaction
   * @return boolean
   */

  public final boolean isShowIndividualErrors(int n_now)
  { return ((Boolean)showIndividualErrors.valueAt(n_now)).booleanValue(); }


  /**
   * isWriteQText
   * @param n_now - type context (time) now changed through user interaction
   * @return boolean
   */

  public final boolean isWriteQText(int n_now)
  { return ((Boolean)writeQText.valueAt(n_now)).booleanValue(); }


  /**
   * isWriteTitle
   * @param n_now - type context (time) now changed through user interaction
   * @return boolean
   */

  public final boolean isWriteTitle(int n_now)
  { return ((Boolean)writeTitle.valueAt(n_now)).booleanValue(); }


  /**
   * isWritePreText
   * @param n_now - type context (time) now changed through user interaction
   * @return boolean
   */

  public final boolean isWritePreText(int n_now)
  { return ((Boolean)writePreText.valueAt(n_now)).booleanValue(); }


  /**
   * isWritePostText
   * @param n_now - type context (time) now changed through user interaction
   * @return boolean
   */

  public final boolean isWritePostText(int n_now)
  { return ((Boolean)writePostText.valueAt(n_now)).booleanValue(); }


  /**
   * isLabelSpan
   * @param n_now - type context (time) now changed through user interaction
   * @return boolean
   */

  public final boolean isLabelSpan(int n_now)
  { return ((Boolean)labelSpan.valueAt(n_now)).booleanValue(); }


  // Returns the colour list for the given index, or null when no gridbgcolors command has been
  // accepted, so callers must handle null.
  public final LineBuffer getGridBgColors(int n_now)       { return (LineBuffer)gridBgColors.valueAt(n_now); }


  // Cancel menu

  /**
   * getCancelMenu
   * @return <code>List</code> of cancel menu entries
   */

  public final List<BaseText> getCancelMenu(int n_now)  { return (List<BaseText>)cancelMenu.valueAt(n_now); }


  // property interface

  /**
   * getProperty  - to get a property at the time point
   * @param key  - name of property
   * @param n_now - now changed through user interaction
   * @return property value at time n_now, or null if the property is unknown
   */


  public final String getProperty(String key, int n_now)
  {
    // The lookup returns null for an unknown key; a known key asks its Property for the value at
    // n_now.
    Property value;

    if ((value = (Property) properties.get(key)) != null)
    {
      return value.getValue(n_now);
    }
    else
    {
      // Unknown keys give null rather than an error, so a missing property and a lookup failure
      // look the same to the caller.
      return null;
    }
  }


  // private Method

  private static String readCssLayoutArg(Token[] aa, int idx, MessageReporter RPT)
  {
    // val stays null unless the command has the exact shape below and idx is 1 or 2.
    String val = null;
    boolean accepted = false;

    // The command must have exactly five tokens, with kinds 8, 3, 7 and 2 at positions 1 to 4; any
    // other shape is rejected.
    if ((aa.length==5) && (aa[1].getKind() == 8) &&
         (aa[2].getKind() == 3)  &&
         (aa[3].getKind() == 7)  &&
         (aa[4].getKind() == 2))
    {
      // idx 1 selects the third token and idx 2 the fifth; any other idx leaves val null and
      // accepted false.
      switch (idx)
      {
      case 1:
        val = aa[2].getText();
        accepted = true;
        break;
      case 2:
        val = aa[4].getText();
        accepted = true;
        break;
      }
    }
    // In debug mode the error message is just the command name from the first token, reported once
    // for each call that fails.
    if (RPT.isDebug() && !accepted) RPT.reportError(aa[0].getText());
    return val;
  }


  // Null until a finishedscreen command is read, and reset to null by prepare.
  public final String getFinishedScreenText() { return finishedScreenText; }

  // Returns whatever setHandler last stored, or null if it was never called.
  public final SectionTemplate  getHandler() { return this.handler; }
  public final void setHandler(SectionTemplate handler) { this.handler = handler;}
}
