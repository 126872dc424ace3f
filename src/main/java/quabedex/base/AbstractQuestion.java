package quabedex.base;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import quabedex.base.enums.HELPTEXT_POSITION;
import quabedex.base.enums.QTYPE;
import quabedex.base.enums.SCREENRENDERREASON;
import quabedex.base.json.reporting.JAnswer;
import quabedex.base.json.reporting.JQuestion;
import quabedex.base.misc.DataUtils;
import quabedex.base.tokenizer.Token;

/**
 * the abstract base class for question screen-wise
 */
public abstract class AbstractQuestion implements Named {
  private String questionName; // name

  /* The optional parameter list of the question */
  private String[] alternatives; // optional pars
  protected SurveyScriptCompiler compiler;

  private TextFieldSpec primarySpec;
  private TextFieldSpec secondarySpec;

  /* General, shared attributes */
  protected String extraText; // extra text
  private BaseText textValue; // "text" text
  private BaseText titleValue; // "title" text
  private BaseText preHelpValue; // If the helptext has been entered "pre", the helpTextValue is stored here.
  private BaseText postHelpValue; // If the helptext has been entered "post", the helpTextValue is stored here.
  private BaseText preInterviewerHelpValue;
  private BaseText postInterviewerHelpValue;

  // Assertions
  protected LinkedList<Assertion> assertions;

  /** filter expression */
  protected Expression expression;

  /** the question type */
  private QTYPE questionType;

  protected ScreenBlock processor;

  /** a function invoked when the screen is rendered */
  private PreFunction preFunction;

  private BaseText htmlPre;
  private BaseText htmlPost;
  private BaseText cssValue;
  private BaseText jsValue;
  private BaseText jsHandler;
  private BaseText jsonValue;

  private ScreenType screenType;
  private int typeIndex;

  private LineBuffer answerBuffer;
  private LineBuffer headerBuffer;
  private LineBuffer footerBuffer;
  private LineBuffer sidebarBuffer;
  private LineBuffer positioning;
  private String helpText;
  private LineBuffer errorBuffer;
  private LineBuffer finishBuffer;

  private boolean flagged;
  private boolean warning; // warning state shown on the screen
  private TemplateData renderState;

  private ActionBlock2 preAssertionBlock;
  private ActionBlock2 initBlock;
  private ActionBlock2 continueBlock;
  private ActionBlock2 backBlock;

  /**
   * keep evaluating the remaining assertions even after one has failed
   */
  private boolean forceAll;

  /**
   * whether this question has been skipped
   */
  protected boolean skipped;

  /* The number of times this question has been visited in this active instance */
  private int visitCount;
  /* marker for a question which has at least been visited once during this active instance */
  protected boolean visited;

  /* answers may be edited again in post edit */
  protected boolean postEdit;
  /* question is active on the current screen */
  private boolean active = true;

  /* Data for HTML-based DATALIST fields */
  protected String dlName;
  protected String dlPath;
  protected int dlKind;
  protected boolean dlFlag1;
  protected boolean dlFlag2;
  protected boolean dlFlag3;
  protected BaseText dlHead1;
  protected BaseText dlHead2;
  protected BaseText dlNoResult;

  /**
   * Copies the definition into the question. Each text that is present is registered with the
   * compiler under a key made from the question name. For question "age", the text is registered
   * as "age_qqtext", the CSS as "css_age" and the JSON as "json.age".
   */
  AbstractQuestion(QuestionSource def) {

    // Get name
    questionName = def.getName();

    /* Get parameters */
    alternatives = def.getParameters();

    this.compiler = def.getCompiler();
    // The reporter is used here only by the pre-function.
    MessageReporter reporter = compiler.getLogger();

    questionType = def.getType();

    // TOP priority: "text" command
    if (def.getText() != null) {
      // Registered only when the definition has a text. Otherwise textValue stays null, and
      // getText returns "".
      textValue = compiler.addEntry(questionName + "_qqtext", def.getText());
    }

    // SECOND priority: "title" command
    if (def.getTitle() != null) {
      titleValue = compiler.addEntry(questionName + "_qqtitle", def.getTitle());
    }

    if (def.getPreHelpText() != null) {
      preHelpValue = compiler.addEntry(questionName + "_qprehelptext", def.getPreHelpText());
    }
    if (def.getPostHelpText() != null) {
      postHelpValue = compiler.addEntry(questionName + "_qposthelptext", def.getPostHelpText());
    }
    if (def.getPreInterviewerHelpText() != null) {
      preInterviewerHelpValue = compiler.addEntry(questionName + "_qpreinterviewerhelptext", def.getPreInterviewerHelpText());
    }
    if (def.getPostInterviewerHelpText() != null) {
      postInterviewerHelpValue = compiler.addEntry(questionName + "_qpostinterviewerhelptext", def.getPostInterviewerHelpText());
    }

    this.primarySpec = def.getPrimarySpec();
    this.secondarySpec = def.getSecondarySpec();

    // Collect assertions
    assertions = def.getAssertions();

    // extraText is never null after construction. It is the empty string when the definition has
    // none.
    extraText = "";
    if (def.getExtraText() != null)
      extraText = def.getExtraText();

    expression = def.getFilter();

    String preBody = def.getPreFunction();
    if (preBody != null) {
      preFunction = new PreFunction(preBody, reporter);
    }

    String xx = def.getHtmlPre();
    if (xx != null) {
      htmlPre = compiler.addEntry("htmlpre_" + questionName, xx);
    }

    xx = def.getHtmlPost();
    if (xx != null) {
      htmlPost = compiler.addEntry("htmlpost_" + questionName, xx);
    }

    /* If present, initialize CSS data reference */
    String cssText = def.getCss();
    if (cssText != null) {
      cssValue = compiler.addEntry("css_" + questionName, cssText);
      // The CSS, JS, JS handler and JSON entries are registered disabled, unlike the text entries
      // above.
      cssValue.setEnabled(false);
    }

    /* If present, initialize JS data reference */
    String jsText = def.getJavascript();
    if (jsText != null) {
      jsValue = compiler.addEntry("javascript_" + questionName, jsText);
      jsValue.setEnabled(false);
    }

    /* If present, initialize JS HANDLER data reference */
    jsText = def.getJsHandler();
    if (jsText != null) {
      jsHandler = compiler.addEntry("jshandler_" + questionName, jsText);
      jsHandler.setEnabled(false);
    }

    /* If present, initialize JSON data reference */
    String jsonText = def.getJson();
    if (jsonText != null) {
      // This key uses a dot where the other keys use an underscore.
      jsonValue = compiler.addEntry("json." + questionName, jsonText);
      jsonValue.setEnabled(false);
    }

    // Only when a datalist is defined. Otherwise the dl fields keep their defaults of null, 0 and
    // false.
    if (def.getDatalist() != null) {
      dlName = def.getDatalist().getName();
      dlKind = def.getDatalist().getKind();
      dlPath = def.getDatalist().getPath();
      dlFlag1 = def.getDatalist().isFlag1();
      dlFlag2 = def.getDatalist().isFlag2();
      dlFlag3 = def.getDatalist().isFlag3();
      dlHead1 = compiler.addEntry(questionName + "_dlHead1", def.getDatalist().getHead1());
      dlHead2 = compiler.addEntry(questionName + "_dlHead2", def.getDatalist().getHead2());
      dlNoResult = compiler.addEntry(questionName + "_dlNoResult", def.getDatalist().getNoResultText());
    }

    answerBuffer = def.getAnswerBuffer();
    headerBuffer = def.getHeaderBuffer();
    footerBuffer = def.getFooterBuffer();
    sidebarBuffer = def.getSidebarBuffer();
    positioning = def.getPositioning();
    helpText = def.getHelpText();
    errorBuffer = def.getErrorBuffer();
    finishBuffer = def.getFinishBuffer();

    backBlock = def.getBackBlock();

    preAssertionBlock = def.getPreAssertionBlock();

    initBlock = def.getInitBlock();
    continueBlock = def.getContinueBlock();

    renderState = QScreen.buildReplacements(def, compiler);

    screenType = def.getScreenType();
    // The type index is copied once here, so screenType must not be null.
    typeIndex = screenType.getTypeIndex();

    forceAll = def.isForceAll();

    flagged = def.isFlagged();
  }

  /* Final and other methods */
  @Override
  public final String getName() {
    return questionName;
  }

  public final String[] getAlternatives() {
    return alternatives;
  }

  public void collectQuestions(List<Question> xx) {
    // overriden by subclasses
  }

  /**
   * evaluate all assertions with the specified scope, and put the feedback into result
   */
  public void runAssertions(AssertionResult result, int relpos) {
    // The assertion list must not be null here. Only assertions whose scope equals relpos are
    // reported. Without forceAll, the loop stops after the first in-scope assertion that leaves
    // the result inactive. Out-of-scope assertions never stop it.
    for (Assertion a : assertions) {

      // don't process any assertions out of the current scope
      if (a.getScope() != relpos)
        continue;

      a.report(result);

      if (forceAll)
        continue;

      // When no forcing is set: stop at the first failed assertion
      if (!result.active)
        break;
    }
  }

  /**
   * does the filter expression allow this question? true if there is no filter
   */
  public boolean canStart() {
    // With no filter the question can always start.
    boolean rc=true;

    if (expression != null)
      rc = expression.evaluate();

    return rc;
  }

  /**
   * can the question be answered at all? true if its filter allows it
   */
  public boolean isAnswerable() {
    return canStart();
  }

  /**
   * evaluate the filter: the question becomes active or is skipped
   */
  public final void evaluate() {
    // After evaluate, active and skipped are always opposite.
    active = canStart();
    skipped = !active;
  }

  public final boolean isActive() {
    return active;
  }

  public final void activate() {
    active = true;
    skipped = false;
  }

  public final void deactivate() {
    // Clears active only and leaves skipped as it was. isDisplayed is false either way.
    active = false;
  }

  /**
   * is the question shown on its screen?
   */
  public final boolean isDisplayed() {
    return active && !skipped;
  }

  public final boolean isPostEditable() {
    return postEdit;
  }

  /**
   * clear the answers given: forget the visit and skip state
   */
  public void resetValues() {
    // Leaves active and postEdit unchanged.
    visited = false;
    visitCount = 0;
    skipped = false;
  }

  public final String getOpenKey(int useropenId) {
    // For question "age" and id 3 this yields "age.3.open".
    return String.format("%s.%d.open", questionName, useropenId);
  }

  /**
   * Binds the filter and assertions first. Then it executes the back, continue, pre-assertion and
   * init blocks, in that order.
   */
  public void bindAll() {
    // now bind all contained expressions to the page
    if (expression != null) {
      expression.initialize(compiler);
    }

    if (assertions != null) {
      for (Assertion a : assertions) {
        a.bindContext(compiler);
      }
    }

    if (backBlock != null) {
      backBlock.execute(compiler);
    }

    if (continueBlock != null) {
      continueBlock.execute(compiler);
    }

    if (preAssertionBlock != null) {
      preAssertionBlock.execute(compiler);
    }

    if (initBlock != null) {
      initBlock.execute(compiler);
    }
  }

  public final QTYPE getQuestionType() {
    return questionType;
  }

  /**
   * Reset the style registered under this question's name
   *
   * @param localStyles
   */
  public final void resetEntry(Map<String, Style> localStyles) {
    // Only the style stored under this question's name is reset. A missing entry is ignored.
    Style style = localStyles.get(questionName);
    if (style != null)
      style.reset();
  }

  public final int getVisitCount() {
    return visitCount;
  }

  public final void setVisitCount(int visitCount) {
    this.visitCount = visitCount;
  }

  public final void recordVisit() {
    visited = true;
    // Each call adds one. setVisitCount overwrites the count without touching visited.
    visitCount++;
  }

  public final ScreenBlock getProcessor() {
    return processor;
  }

  /**
   * This hook is called when the screen shall be rendered
   *
   * @param renderReason
   */
  public void onScreenRender(SCREENRENDERREASON renderReason) {
    // The pre-function runs on every render, whatever the reason.
    if (preFunction != null) {
      preFunction.execute(compiler, questionName, 1, 1);
    }

    // Only for these four reasons: the compiler's init block runs first, then this question's own
    // init block is reset. Any other reason does neither.
    if (renderReason.is(SCREENRENDERREASON.backwards, SCREENRENDERREASON.error, SCREENRENDERREASON.proceed, SCREENRENDERREASON.changelanguage)) {
      // run #INIT block, if applicable
      compiler.runInitBlock();
      if (initBlock != null)
        initBlock.reset();
    }
  }

  /**
   * Run all before#back commands
   *
   */
  public final void runBack() {
    // Runs the compiler's back block, then resets this question's own block. runContinue and
    // runPreAssertion follow the same pattern.
    compiler.runBackBlock();
    if (backBlock != null)
      backBlock.reset();
  }

  /**
   * Run all before#next commands
   *
   */
  public final void runContinue() {
    compiler.runContinueBlock();
    if (continueBlock != null)
      continueBlock.reset();
  }

  /**
   * Run all Preassertion block commands
   */
  public final void runPreAssertion() {
    compiler.runPreAssertionBlock();
    if (preAssertionBlock != null)
      preAssertionBlock.reset();
  }

  /* Finals and other public methods */
  public final List<Assertion> getAssertions() {
    return assertions;
  }

  public void prepare(String extraData, MessageReporter reporter) {
    // overridden by subclasses
  }

  public void reset() {
    // overriden by subclasses
  }

  /**
   * Joins the primary and the secondary display text with " || ".
   *
   * @return
   */
  protected final String buildCaption() {

    // Examples: primary "Age" and secondary "Years" give "Age || Years". With only the secondary
    // text the result is "Years", with no separator. With neither it is "".
    String rc = "";

    String sep = "";

    BaseText displ = getPrimaryDisplay();

    BaseText helper = getSecondaryDisplay();

    String el;

    if (displ != null) {
      el = displ.toString();
      if (!el.isEmpty()) {
        rc += el;
        sep = " || ";
      }
    }

    if (helper != null) {
      el = helper.toString();
      if (!el.isEmpty()) {
        rc += sep + el;
      }
    }

    return rc;
  }

  public String getSuffix() {
    return null;
  }

  public boolean isSpecial() {
    return false;
  }

  /**
   * whether the question shows its answers in random order; questions with value labels override this
   */
  public boolean isRandomized() {
    return false;
  }

  public final BaseText getPreHelpValue() {
    return preHelpValue;
  }

  public final BaseText getPostHelpValue() {
    return postHelpValue;
  }

  public final BaseText getPreInterviewerHelpValue() {
    return preInterviewerHelpValue;
  }

  public final BaseText getPostInterviewerHelpValue() {
    return postInterviewerHelpValue;
  }

  public final BaseText getTextValue() {
    return textValue;
  }

  public List<String> toLatexHelp() {
    List<String> rc = new LinkedList<>();
    BaseText b;

    // Help texts are exported only when the help position is the title. Output order is pre-help,
    // title, post-help, and each block is followed by an empty line.
    if (compiler.getHelpTextPosition() == HELPTEXT_POSITION.title) {
      b = preHelpValue;
      if (b != null && !DataUtils.isAnyEmpty(b.toString())) {
        rc.add("\\begin{qhelptext}");
        rc.add(LatexExporter.toLatex(b.toString()));
        rc.add("\\end{qhelptext}");
        rc.add("");
      }
    }

    b = titleValue;

    if (b != null && !DataUtils.isAnyEmpty(b.toString())) {
      rc.add("\\begin{qtitle}");
      rc.add(LatexExporter.toLatex(b.toString()));
      rc.add("\\end{qtitle}");
      rc.add("");
    }

    if (compiler.getHelpTextPosition() == HELPTEXT_POSITION.title) {
      b = postHelpValue;
      if (b != null && !DataUtils.isAnyEmpty(b.toString())) {
        rc.add("\\begin{qhelptext}");
        rc.add(LatexExporter.toLatex(b.toString()));
        rc.add("\\end{qhelptext}");
        rc.add("");
      }
    }

    return rc;
  }

  /**
   * return the BaseText uses of the question body.
   */
  abstract List<BaseText> collectBody();

  protected static void addIfPresent(BaseText a, List<BaseText> con) {
    if (a != null)
      con.add(a);
  }

  public final List<BaseText> collectValues() {
    List<BaseText> rc = new LinkedList<>();

    // The list follows the screen order. Help and interviewer help come around the text, then the
    // title, the body, and the assertion texts. CSS, JS and JSON come last.
    addIfPresent(preHelpValue, rc);
    addIfPresent(preInterviewerHelpValue, rc);
    addIfPresent(textValue, rc);

    // A spec's custom text is collected whichever field the spec selects.
    BaseText bb = primarySpec == null ? null : primarySpec.getCustomText();
    addIfPresent(bb, rc);

    addIfPresent(postInterviewerHelpValue, rc);
    addIfPresent(postHelpValue, rc);
    addIfPresent(htmlPre, rc);

    addIfPresent(titleValue, rc);

    bb = secondarySpec == null ? null : secondarySpec.getCustomText();
    addIfPresent(bb, rc);

    rc.addAll(collectBody());

    addIfPresent(htmlPost, rc);

    // Requires a non-null assertion list.
    for (Assertion a : assertions) {
      addIfPresent(a.getText(), rc);
    }

    addIfPresent(cssValue, rc);
    addIfPresent(jsValue, rc);
    addIfPresent(jsonValue, rc);

    return rc;
  }

  /**
   * the question text, formatted or as written in the script
   */
  public final String getText(boolean formatted) {
    if (textValue == null)
      return "";
    // Returns "" when there is no text.
    return textValue.getFormatted(formatted, true);
  }

  /**
   * LaTeX lines of the question body: its text; subclasses add their answer layout
   */
  public List<String> toLatexLines() {
    List<String> rc = new LinkedList<>();
    BaseText b = getPrimaryDisplay();
    if (b != null && !DataUtils.isAnyEmpty(b.toString())) {
      rc.add("\\begin{qtext}");
      rc.add(LatexExporter.toLatex(b.toString()));
      rc.add("\\end{qtext}");
      rc.add("");
    }
    return rc;
  }

  public final BaseText getTitleValue() {
    return titleValue;
  }

  public final BaseText getPrimaryDisplay() {
    BaseText displ = null;
    if (primarySpec != null) {
      // Any field not listed here falls back to the text, just as a missing spec does. The custom
      // field can yield null.
      switch (primarySpec.getField()) {
        case text:
          displ = textValue;
          break;
        case posthelptext:
          displ = postHelpValue;
          break;
        case postinterviewerhelptext:
          displ = postInterviewerHelpValue;
          break;
        case prehelptext:
          displ = preHelpValue;
          break;
        case preinterviewerhelptext:
          displ = preInterviewerHelpValue;
          break;
        case title:
          displ = titleValue;
          break;
        case htmlpretext:
          displ = htmlPre;
          break;
        case htmlposttext:
          displ = htmlPost;
          break;
        case custom:
          displ = primarySpec.getCustomText();
          break;
        default:
          displ = textValue;
          break;
      }

    } else {
      displ = textValue;
    }
    return displ;
  }

  public final BaseText getSecondaryDisplay() {
    BaseText helper = null;
    if (secondarySpec != null) {
      // The secondary display falls back to the title, not the text.
      switch (secondarySpec.getField()) {
        case text:
          helper = textValue;
          break;
        case posthelptext:
          helper = postHelpValue;
          break;
        case postinterviewerhelptext:
          helper = postInterviewerHelpValue;
          break;
        case prehelptext:
          helper = preHelpValue;
          break;
        case preinterviewerhelptext:
          helper = preInterviewerHelpValue;
          break;
        case title:
          helper = titleValue;
          break;
        case htmlpretext:
          helper = htmlPre;
          break;
        case htmlposttext:
          helper = htmlPost;
          break;
        case custom:
          helper = secondarySpec.getCustomText();
          break;
        default:
          helper = titleValue;
          break;
      }

    } else {
      helper = titleValue;
    }
    return helper;
  }

  public final String getExtraText() {
    return extraText;
  }

  public final SurveyScriptCompiler getCompiler() {
    return compiler;
  }

  public ScriptSource buildScript(Token[] xx) {
    return null;
  }

  public final String getHtmlPre() {
    return getHtmlPreText(false);
  }

  /**
   * Get HTML-PRE element of this question at run-time
   */
  public final String getHtmlPreText(boolean isEditable) {
    String xx = "";

    if (htmlPre == null) {
      return "";
    }

    // The editable form returns the raw body, otherwise the rendered text. A null body becomes "".
    xx = isEditable ? htmlPre.getBody() : htmlPre.toString();

    if (xx == null)
      xx = "";

    return xx;
  }

  /**
   * Get HTML-POST element of this question at run-time
   */
  public final String getHtmlPost() {
    return getHtmlPostText(false);
  }

  /**
   * Get HTML-POST element of this question at run-time
   */
  public final String getHtmlPostText(boolean isEditable) {
    String xx = "";

    if (htmlPost == null) {
      return "";
    }

    xx = isEditable ? htmlPost.getBody() : htmlPost.toString();

    if (xx == null)
      xx = "";

    return xx;
  }

  /**
   * Get the CSS data string at run-time;
   */
  public final String getCssText() {
    if (cssValue == null) {
      return "";
    }
    return cssValue.toString();
  }

  public final BaseText getCssValue() {
    return cssValue;
  }

  public final String getJsText() {
    if (jsValue == null)
      return "";
    return jsValue.toString();
  }

  public final String getJsonText(boolean isEditable) {
    if (jsonValue == null)
      return "";

    String rc = isEditable ? jsonValue.getBody() : jsonValue.toString();

    if (rc == null)
      rc = "";

    return rc;
  }

  public final ScreenType getScreenType() {
    return screenType;
  }

  public final int getTypeIndex() {
    return typeIndex;
  }

  public final Expression getFilter() {
    return expression;
  }

  public final LineBuffer getAnswerBuffer() {
    return answerBuffer;
  }

  public final LineBuffer getHeaderBuffer() {
    return headerBuffer;
  }

  public final LineBuffer getFooterBuffer() {
    return footerBuffer;
  }

  public final LineBuffer getSidebarBuffer() {
    return sidebarBuffer;
  }

  public final LineBuffer getPositioning() {
    return positioning;
  }

  /**
   * the help text of the definition; a screen built from the question takes it as its sort id
   */
  public final String getHelpText() {
    return helpText;
  }

  /**
   * store the current values of the question's variables
   */
  public final void saveValue() {
    // Updates every variable the subclass reports. The base class reports none, so here nothing is
    // updated.
    List<Question> vars = new LinkedList<>();
    collectQuestions(vars);
    for (Question q : vars)
      q.update();
  }

  public final LineBuffer getErrorBuffer() {
    return errorBuffer;
  }

  public final LineBuffer getFinishBuffer() {
    return finishBuffer;
  }

  public final LineBuffer getFinishBufferAlt() {
    return finishBuffer;
  }

  protected final TemplateData getRenderState() {
    return renderState;
  }

  // Start of abstract methods

  public boolean isFlagged() {
    return flagged;
  }

  public final void setWarning(boolean warning) {
    this.warning = warning;
  }

  public final boolean isVisited() {
    return visited;
  }

  public final void setVisited(boolean visited) {
    this.visited = visited;
  }

  public final boolean isSkipped() {
    return skipped;
  }

  @Override
  public boolean equals(Object obj) {

    // Two questions are equal exactly when their names are equal. Null is never equal.
    if (!(obj instanceof AbstractQuestion))
      return false;

    AbstractQuestion p = (AbstractQuestion) obj;
    return p.questionName.equals(this.questionName);
  }

  public void collectNamed(LinkedList<NamedExpression> xx) {
    // Only the text and the title contribute named items.
    if (textValue != null)
      textValue.collectItems(xx);
    if (titleValue != null)
      titleValue.collectItems(xx);
  }

  public final String getJsHandlerText() {
    if (jsHandler == null)
      return "";
    return jsHandler.toString();
  }

  public String getSearchText() {
    return ""; // overriden by child classes
  }

  public JQuestion toJQuestion() {
    JQuestion rc = new JQuestion();

    rc.setName(questionName);

    // Exports raw bodies. A missing text or title leaves that field unset.
    if (textValue != null)
      rc.setText(textValue.getBody());
    if (titleValue != null)
      rc.setTitle(titleValue.getBody());

    return rc;
  }

  public void addAnswers(List<JAnswer> answers) {
    // overriden by child classes
  }

  protected final String mapExport(String xx) {
    return compiler.getExportMapping(xx);
  }
}
