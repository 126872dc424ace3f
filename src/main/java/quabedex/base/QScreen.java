package quabedex.base;

import de.jalvivan.q.translation.controller.DatabaseAccess;

import java.io.PrintWriter;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import quabedex.base.enums.HELPTEXT_POSITION;
import quabedex.base.enums.OCCURENCE;
import quabedex.base.enums.SCREENRENDERREASON;
import quabedex.base.json.model.NextScreenJump;
import quabedex.base.json.reporting.JQuestion;
import quabedex.base.json.reporting.JScreen;
import quabedex.base.misc.DataUtils;
import quabedex.base.tokenizer.Token;
import quabedex.base.tokenizer.TokenList;

/**
 * representation of a survey screen
 *
 */
public abstract class QScreen implements Named {
	/**
	 * value of embedded css
	 */
	private BaseText cssValue;
	/**
	 * value of embedded js
	 */
	private BaseText jsValue;
	/**
	 * value of embedded json
	 */
	private BaseText jsonValue;
	/**
	 * number of times we visited a screen
	 */
	private int visitCount;
	/**
	 * flag whether we have been rendered
	 */
	protected boolean rendered;

	/**
	 * error reporter
	 */
	private MessageReporter messages;
	/**
	 * the survey context this screen is part of
	 */
	protected SurveyScriptCompiler context;
	/**
	 * screen template
	 */
	protected Block template;
	/**
	 * name of screen
	 */
	protected String name;
	/**
	 * target of the next screen jump
	 */
	private String jumpTarget;

	/**
	 * question text
	 */
	private BaseText questionText;
	/**
	 * help text
	 */
	private BaseText preHelpText;
	/**
	 * help text
	 */
	private BaseText postHelpText;
	/**
	 * help text
	 */
	private BaseText preInterviewerHelpText;
	/**
	 * help text
	 */
	private BaseText postInterviewerHelpText;
	/**
	 * root element of the screen
	 */
	protected ScreenBlock rootElement;

	/**
	 * header
	 */
	protected LineBuffer headerBuffer;
	/**
	 * position of question
	 */
	protected LineBuffer positioning;
	/**
	 * footer
	 */
	protected LineBuffer footerBuffer;
	/**
	 * sidebar
	 */
	protected LineBuffer sidebarBuffer;

	/**
	 * screen index
	 */
	protected int elementIndex;
	/**
	 * type of screen
	 */
	protected ScreenType screenType;
	/**
	 * extra html before the screen content
	 */
	protected BaseText htmlPre;
	/**
	 * extra html after the screen content
	 */
	protected BaseText htmlPost;
	/**
	 * navigation definition
	 */
	protected ValueLabelGroup navigation;
	/**
	 * expression for screen skip
	 */
	private Expression skipExpression;
	/**
	 * replacements from screen attributes
	 */
	protected TemplateData templateData;
	/**
	 * pre action block
	 */
	private PreFunction preFunction;
	/**
	 * post action block
	 */
	private PreFunction postFunction;
	/**
	 * screen counter
	 */
	protected Counter counter;
	/**
	 * counter value at the last render
	 */
	protected int lastCount;
	/**
	 * time we entered the screen
	 */
	private long renderTimeMillis;
	/**
	 * Copied from the context at construction; when set, going backward first saves the question
	 * values.
	 */
	private boolean timerEnabled;
	protected boolean saveOnBack;
	/**
	 * condition checked before rendering
	 */
	private Expression helpTiming;
	/**
	 * Screen-level help text from the source or from the copied question, returned unchanged by
	 * getHelpText.
	 */
	private String helpText;
	/**
	 * list of actions on screen
	 */
	private LinkedList<Assertion> actions;
	/**
	 * number of elements
	 */
	private int elementCount;
	/**
	 * the last check of the assertions failed
	 */
	private boolean errors;

	/**
	 * copy a screen- used to create several screens from a single definition
	 * 
	 * @param toCopy  the original element
	 * @param context to read modified data from
	 */
	public QScreen(AbstractQuestion toCopy, SurveyScriptCompiler context) {
		// Screen-wide settings come from the context, the rest from toCopy; with toCopy null,
		// name, root element, buffers and template data stay null.
		this.context = context;
		messages = this.context.getLogger();
		screenType = this.context.getScreenType();
		timerEnabled = this.context.isTimerEnabled();
		saveOnBack = this.context.isSaveOnBack();
		counter = this.context.getCounter();
		if (toCopy != null) {
			name = toCopy.getName();
			rootElement = toCopy.getProcessor();
			helpText = toCopy.getHelpText();
			headerBuffer = toCopy.getHeaderBuffer();
			positioning = toCopy.getPositioning();
			footerBuffer = toCopy.getFooterBuffer();
			sidebarBuffer = toCopy.getSidebarBuffer();
			templateData = toCopy.getRenderState();
			elementIndex = toCopy.getTypeIndex();
		}
		helpTiming = null;
		// -1 until a proceed render records the counter.
		lastCount = -1;
		actions = new LinkedList<>();
		preFunction = null;
		postFunction = null;
	}

	/**
	 * create new Screen named screenName at the given screentype
	 * 
	 * @param screenName         the screen
	 * @param source             data
	 * @param questionDefinition the screen definition tokens
	 * @param questions          the survey variables
	 * @param cContext           for registering replacement text elements
	 * @param screentType        the screen type
	 */
	public QScreen(String screenName, QuestionSource source, Token[] questionDefinition, Map<String, AbstractQuestion> questions,
			SurveyScriptCompiler cContext, ScreenType screentType) {
		this.context = cContext;
		name = screenName;
		screenType = screentType;
		elementIndex = screentType.getTypeIndex();
		messages = this.context.getLogger();
		actions = new LinkedList<>();
		helpText = null;
		// there are questions on the screen
		if (questions != null && !questions.isEmpty()) {
			for (AbstractQuestion i : questions.values()) {
			}
		}
		// Index 3 selects column, row or a single question name; index 4 holds the token list for
		// column and row.
		if (questionDefinition.length != 5) {
			messages.reportDebugError("invalid screen definition: " + name);
		}
		// token type 4: token list
		if (questionDefinition[3].equalsText("column")) {
			if (questionDefinition[4].getKind() == 4) {
				// (column name=expr) {...}
				rootElement = messages.createFunctionCall(this, ((TokenList) questionDefinition[4]).getTokenArray(), questions,
						context.getScreenType(), this.context.getWhitelist());
			}
		} else if (questionDefinition[3].equalsText("row")) {
			if (questionDefinition[4].getKind() == 4) {
				// (row name=expr) {...}
				rootElement = messages.createFunctionBlock(this, ((TokenList) questionDefinition[4]).getTokenArray(), questions,
						context.getScreenType(), this.context.getWhitelist());
			}
		} else {
			// single question referenced by name
			AbstractQuestion q = questions.get(questionDefinition[3].getText());
			// An unknown question name leaves rootElement null, which is reported below.
			if (q != null) {
				rootElement = q.getProcessor();
			}
		}
		// Any branch may leave rootElement null, so later methods test it before use.
		if (rootElement == null) {
			messages.reportDebugError("Error in screen: " + name);
		}
		helpTiming = source.getHelpTiming();
		//
		String s = source.getText();
		// Texts are registered under the screen name plus a fixed suffix, e.g. screen q1 gives
		// q1_sqtext, so keys differ as long as screen names differ.
		questionText = (s != null) ? context.registerText(name + "_sqtext", s) : null;
		//
		s = source.getPreHelpText();
		preHelpText = (s == null) ? null : context.registerText(name + "_sprehelptext", s);
		//
		s = source.getPostHelpText();
		postHelpText = (s == null) ? null : context.registerText(name + "_sposthelptext", s);
		//
		s = source.getPreInterviewerHelpText();
		preInterviewerHelpText = (s == null) ? null : context.registerText(name + "_spreinterviewerhelptext", s);
		//
		s = source.getPostInterviewerHelpText();
		postInterviewerHelpText = (s == null) ? null : context.registerText(name + "_spostinterviewerhelptext", s);
		//
		actions = source.getAssertions();
		headerBuffer = source.getHeaderBuffer();
		positioning = source.getPositioning();
		footerBuffer = source.getFooterBuffer();
		sidebarBuffer = source.getSidebarBuffer();
		String htmlPreValue = source.getHtmlPre();
		if (htmlPreValue != null) {
			htmlPre = context.registerText(name + "_htmlpre", htmlPreValue);
		}
		String htmlPostValue = source.getHtmlPost();
		if (htmlPostValue != null) {
			htmlPost = context.registerText(name + "_htmlpost", htmlPostValue);
		}
		navigation = source.getNavigation();
		//
		skipExpression = source.getSkipExpression();
		//
		helpText = source.getHelpText();
		//
		String jumpNameValue = source.getJumpName();
		// The jump name serves both as sort anchor of the root element and as order key of the
		// navigation.
		if (rootElement != null) {
			rootElement.setSortOrder(jumpNameValue);
		}
		if (navigation != null && jumpNameValue != null) {
			navigation.loadOrder(jumpNameValue, messages);
		}
		//
		String preFunctionValue = source.getPreFunction();
		if (preFunctionValue != null) {
			preFunction = new PreFunction(preFunctionValue, messages);
		}
		//
		String postFunctionValue = source.getPostFunction();
		if (postFunctionValue != null) {
			postFunction = new PreFunction(postFunctionValue, messages);
		}
		// set up replacements for render stage
		templateData = QScreen.buildReplacements(source, this.context);
		//
		lastCount = -1;
		//
		counter = this.context.getCounter();
		timerEnabled = this.context.isTimerEnabled();
		saveOnBack = this.context.isSaveOnBack();
		//
		String cssText = source.getCss();
		if (cssText != null) {
			cssValue = context.registerText("css." + name, cssText);
			// Embedded css, js and json use a prefix key instead, e.g. css.q1, and are registered
			// disabled.
			cssValue.setEnabled(false);
		}
		String jsText = source.getJavascript();
		if (jsText != null) {
			jsValue = context.registerText("js." + name, jsText);
			jsValue.setEnabled(false);
		}
		String props = source.getJson();
		if (props != null) {
			jsonValue = context.registerText("json." + name, props);
			jsonValue.setEnabled(false);
		}
	}

	/**
	 * @return root element
	 */
	@SuppressWarnings("javadoc")
	public final ScreenBlock getRootElement() {
		return rootElement;
	}

	/**
	 * @return questions on the screen
	 */
	@SuppressWarnings("javadoc")
	public final List<AbstractQuestion> getQuestions() {
		// A new list on each call, empty without a root element.
		List<AbstractQuestion> toReturn = new LinkedList<AbstractQuestion>();
		if (rootElement != null) {
			rootElement.collectQuestions(toReturn);
		}
		return toReturn;
	}

	/**
	 * @return screen report
	 */
	public final String getTypeReport() {
		if (rootElement == null) {
			return null;
		}
		return rootElement.getTypeReport();
	}

	/**
	 * set value for a row
	 * 
	 * @param rowIndex
	 * @param inputList
	 */
	public final void applyText(String rowIndex, SurveyScriptCompiler inputList) {
		if (rootElement == null) {
			return;
		}
		rootElement.applyText(rowIndex, inputList);
	}

	/**
	 * clear values
	 */
	public final void clearValues() {
		if (rootElement != null) {
			rootElement.clearValues();
		}
	}

	/**
	 * screens are equal by name
	 */
	@Override
	public boolean equals(Object other) {
		return this.name.equals(((QScreen) other).name);
	}

	/**
	 * report variable values
	 * 
	 * @return
	 */
	public final JScreen createReport() {
		JScreen js = new JScreen();
		js.setName(name);
		List<JQuestion> qs = js.getQuestions();
		if (rootElement != null) {
			rootElement.report(qs);
		}
		return js;
	}

	/**
	 * initialize replacement table from survey
	 * 
	 * @param source  for data
	 * @param context where to register replacements
	 * @return completed replacement table
	 */
	public static TemplateData buildReplacements(QuestionSource source, SurveyScriptCompiler context) {
		TemplateData templateData = new TemplateData();
		DataEntityMap map = source.getDataEntities();
		for (DataEntity i : map.allEntries()) {
			String name = i.getName();
			String value = i.getValue();
			// Key is the source name, _repl_ and the entity name, e.g. source q1 and entity color
			// give q1_repl_color.
			BaseText s = context.registerText(source.getName() + "_repl_" + name, value);
			templateData.add(new ColumnFormatter(name, s));
		}
		return templateData;
	}

	@Override
	public String toString() {
		if (rootElement == null) {
			return "QScreen:\nnull\n";
		}
		return "QScreen:\n" + rootElement.toString() + "\n";
	}

	@SuppressWarnings("javadoc")
	public final void setBlock(Block source) {
		template = source;
	}

	/**
	 * apply request json data to variables, then the input to the root element
	 * 
	 * @param input source for values
	 */
	@SuppressWarnings("unchecked")
	protected final void applyJsonData(DataEntityMap input) {
		DataEntityMap sModel = input;
		// Only the first json.data value is read; it must parse as a JSON object of variable name
		// to value.
		String jsonData = sModel.firstValue("json.data");
		if (!DataUtils.isAnyEmpty(jsonData)) {
			try {
				Set<String> specialKeys = context.getSpecialNames();
				Map<String, String> jsonMap = (Map<String, String>) DataUtils.fromJson(jsonData, Map.class);
				for (String jsonKey : jsonMap.keySet()) {
					// An empty set of special names allows every key; otherwise only listed keys
					// may be set.
					boolean isKeyEligible = specialKeys.isEmpty() || specialKeys.contains(jsonKey);
					if (!DataUtils.isAnyEmpty(jsonKey) && isKeyEligible) {
						String value = jsonMap.get(jsonKey);
						Variable question = context.getVariable(jsonKey);
						if (question != null) {
							question.setTitle(value);
						} else {
							context.logError(String.format("Request JsonData variable doesn't exist [var:%s, val:%s]", jsonKey, value));
						}
					} else {
						context.logError(String.format("Request JsonData variable invalid or forbidden [%s]", jsonKey));
					}
				}
			} catch (Exception ex) {
				// A parse or cast failure stops the remaining keys, keeps those already set, and
				// the root element still receives the input below.
				context.logError("Couldn't read request JsonData");
			}
		}
		if (rootElement != null) {
			rootElement.applyData(input, context);
		}
	}

	/**
	 * render to output
	 * 
	 * @param out            for writing
	 * @param messages       for error reporting
	 * @param databaseAccess for database access
	 * @param rqParams       request parameters
	 */
	protected final void renderNextStep(PrintWriter out, MessageReporter messages, DatabaseAccess databaseAccess, RequestParams rqParams) {
		// Time on screen is stored before the post action block runs and before the next screen
		// renders.
		cleanup();
		if (postFunction != null) {
			// execute post action block, if any
			postFunction.execute(context, this.name, 2, 1);
		}
		template.renderNext(out, this, messages, databaseAccess, rqParams);
	}

	/**
	 * render to output
	 * 
	 * @param out        for writing
	 * @param connection for database access
	 * @param rqParams   request parameters
	 */
	protected final void renderBackward(PrintWriter out, DatabaseAccess connection, RequestParams rqParams) {
		// Time is stored when going back too; with the timer enabled the current answers are saved
		// as well.
		cleanup();
		if (timerEnabled && rootElement != null) {
			saveQuestionValues();
		}
		// no previous element
		if (!template.navigateBackward(out, this, messages, connection, rqParams)) {
			// report
			AssertionResult a = new AssertionResult();
			a.exitRequested = false;
			a.active = false;
			a.messages.add(new Message2(this.context.getInvalidNavigationMessage().toString(), 2, name));
			reportAssertion(a, out);
		}
	}

	/**
	 * clear potential listeners
	 */
	public final void clearListeners() {
		context.removeListeners();
	}

	/**
	 * report assertions of the given scope
	 * 
	 * @param result
	 * @param number
	 */
	public final void applyAssertions(AssertionResult result, int number) {
		if (rootElement != null) {
			rootElement.applyAssertions(result, number);
		}
		// Root element assertions run first; once they fail, the screen's own assertions are not
		// checked.
		if (!result.active) {
			errors = true;
			return;
		}
		for (Assertion i : actions) {
			// Only assertions of the requested scope report.
			if (i.getScope() == number) {
				i.report(result);
			}
		}
		errors = !result.active;
	}

	/**
	 * evaluate the filters of the questions before their assertions are checked
	 */
	public final void prepareCheck() {
		for (AbstractQuestion q : getQuestions()) {
			q.evaluate();
		}
	}

	/**
	 * collect the names of the questions of the screen that can be answered now, i.e. that pass their filters:
	 * a screen without any is skipped, forwards and backwards
	 * 
	 * @param missing receives the names
	 */
	public final void collectMissing(Set<String> missing) {
		for (AbstractQuestion q : getQuestions()) {
			if (q.isAnswerable()) {
				missing.add(q.getName());
			}
		}
	}

	/**
	 * reset the styles registered under the names of the screen's questions
	 * 
	 * @param styles styles by question name
	 */
	public final void collectMappings(Map<String, Style> styles) {
		for (AbstractQuestion q : getQuestions()) {
			q.resetEntry(styles);
		}
	}

	/**
	 * @return true if the last check of the assertions failed
	 */
	public final boolean hasErrors() {
		return errors;
	}

	/**
	 * get css extra
	 * 
	 * @return
	 */
	public final String getCss() {
		// An absent text yields the empty string, never null.
		if (cssValue == null) {
			return "";
		}
		return cssValue.toString();
	}

	/**
	 * get js extra
	 * 
	 * @return
	 */
	public final String getJs() {
		if (jsValue == null) {
			return "";
		}
		return jsValue.toString();
	}

	/**
	 * get json extra
	 * 
	 * @param forInterviewer
	 * @return
	 */
	public final String resolveJson(boolean forInterviewer) {
		if (jsonValue == null) {
			return "";
		}
		// getBody for the interviewer, toString otherwise; a null result becomes the empty string.
		String s = (forInterviewer) ? jsonValue.getBody() : jsonValue.toString();
		if (s == null) {
			return "";
		}
		return s;
	}

	/**
	 * @return text after question
	 */
	public final String getPostHelp() {
		return resolvePostHelp(false);
	}

	/**
	 * @param forInterviewer
	 * @return text after question
	 */
	public final String resolvePostHelp(boolean forInterviewer) {
		if (rootElement == null) {
			return "";
		}
		// Screen-level text wins over the root element's text.
		return pickText(postHelpText, rootElement.getPostHelpText(), forInterviewer);
	}

	/**
	 * @return text before question
	 */
	public final String getPreHelp() {
		return resolvePreHelp(false);
	}

	/**
	 * @param forInterviewer
	 * @return text before question
	 */
	public final String resolvePreHelp(boolean forInterviewer) {
		if (rootElement == null) {
			return "";
		}
		return pickText(preHelpText, rootElement.getPreHelpText(), forInterviewer);
	}

	/**
	 * @return text after question
	 */
	public final String getPostInterviewerHelp() {
		return resolvePostInterviewerHelp(false);
	}

	/**
	 * @param forInterviewer
	 * @return text after question
	 */
	public final String resolvePostInterviewerHelp(boolean forInterviewer) {
		if (rootElement == null) {
			return "";
		}
		return pickText(postInterviewerHelpText, rootElement.getPostInterviewerHelpText(), forInterviewer);
	}

	/**
	 * @return text before question
	 */
	public final String getPreInterviewerHelp() {
		return resolvePreInterviewerHelp(false);
	}

	/**
	 * @param forInterviewer
	 * @return text before question
	 */
	public final String resolvePreInterviewerHelp(boolean forInterviewer) {
		if (rootElement == null) {
			return "";
		}
		return pickText(preInterviewerHelpText, rootElement.getPreInterviewerHelpText(), forInterviewer);
	}

	/**
	 * @return question text
	 */
	public final String getQuestionText() {
		return resolveQuestionText(false);
	}

	/**
	 * @param forInterviewer
	 * @return question text
	 */
	public final String resolveQuestionText(boolean forInterviewer) {
		if (rootElement == null) {
			return "";
		}
		return pickText(questionText, rootElement.getQuestionText(), forInterviewer);
	}

	/**
	 * screen name
	 */
	@Override
	public final String getName() {
		return name;
	}

	/**
	 * 
	 * @return latex export
	 */
	public final List<String> toLatex() {
		LinkedList<String> toReturn = new LinkedList<String>();
		if (rendered) {
			// do not export screens that were not rendered
			toReturn.add("\\begin{absolutelynopagebreak}");
			toReturn.add("\\vspace{10pt}");
			// pre-question help text
			if (context.getHelpTextPosition() != HELPTEXT_POSITION.title) {
				String s = resolvePreHelp(false);
				if (!quabedex.base.misc.DataUtils.isAnyEmpty(s)) {
					toReturn.add("\\begin{qhelptext}");
					toReturn.add(LatexExporter.toLatex(s));
					toReturn.add("\\end{qhelptext}");
					toReturn.add("");
				}
			}
			// question text
			{
				String s = resolveQuestionText(false);
				List<String> q = new LinkedList<String>();
				if (!quabedex.base.misc.DataUtils.isAnyEmpty(s)) {
					q.add("\\begin{qtext}");
					q.add(LatexExporter.toLatex(s));
					q.add("\\end{qtext}");
					q.add("");
				}
				toReturn.addAll(q);
			}

			// post-question help text
			if (context.getHelpTextPosition() != HELPTEXT_POSITION.title) {
				String s = resolvePostHelp(false);
				if (!quabedex.base.misc.DataUtils.isAnyEmpty(s)) {
					toReturn.add("\\begin{qhelptext}");
					toReturn.add(LatexExporter.toLatex(s));
					toReturn.add("\\end{qhelptext}");
					toReturn.add("");
				}
			}
			toReturn.add("");
			// questions
			List<AbstractQuestion> l = getQuestions();
			for (AbstractQuestion i : l) {
				// Special questions are neither exported nor counted as visited.
				if (!i.isSpecial()) {
					toReturn.addAll(i.toLatexLines());
				}
			}
			toReturn.add("\\vspace{10pt}");
			toReturn.add("\\hrule");
			toReturn.add("\\end{absolutelynopagebreak}");
		}
		return toReturn;
	}

	/**
	 * count a visit of the screen and its questions
	 */
	public final void registerVisit() {
		// Counts every call, even for a screen without questions.
		visitCount++;
		List<AbstractQuestion> qs = getQuestions();
		for (AbstractQuestion i : qs) {
			if (!i.isSpecial()) {
				i.recordVisit();
			}
		}
	}

	/**
	 * number of visits
	 * 
	 * @return
	 */
	public final int getVisitCount() {
		return visitCount;
	}

	/**
	 * set number of visits
	 * 
	 * @param vCount
	 */
	public final void setVisitCount(int vCount) {
		visitCount = vCount;
	}

	/**
	 * @param changed
	 * @param phase
	 */
	public final void prepareRender(boolean changed, SCREENRENDERREASON phase) {
		// Co-browsing skips timing, action blocks and navigation setup entirely.
		if (phase == SCREENRENDERREASON.cobrowse) {
			// shortcut during co-browsing
			return;
		}
		// special- start time measure here
		if (context.isTimedScreen(name)) {
			// Kept for cleanup and storeTimeout; stays 0 until a timed screen is prepared.
			renderTimeMillis = System.currentTimeMillis();
		}
		if (preFunction != null) {
			// execute pre action block, if any
			preFunction.execute(context, name, 2, 1);
		}
		if (navigation != null) {
			// The filter is checked before the root element prepares; items are shuffled only
			// after it.
			navigation.checkFilter(skipExpression);
		}

		if (rootElement != null) {
			context.prepareScreen(this, phase);
			//
			context.setRenderReason(phase);
			rootElement.prepareRender(phase);
			// Only a changed render marks the screen and its questions as visited.
			if (changed) {
				setRendered(true);
			}
			if (phase != SCREENRENDERREASON.other) {
				String elementName = null;
				if (phase == SCREENRENDERREASON.postedit) {
					elementName = name;
				}
				BuildConfig.isPreviewMode();
			}
		}
		if (navigation != null) {
			navigation.shuffleItems();
		}
	}

	/**
	 * @return true if the root element can be used as a question block
	 */
	public final boolean isQuestionBlock() {
		// Requires a non-null root element.
		return rootElement.isQuestionBlock();
	}

	/**
	 * show the screen
	 * 
	 * @param out       output writer
	 * @param a         assertion result
	 * @param phase     render reason
	 * @param jumpValue jump value
	 */
	public void render(PrintWriter out, AssertionResult a, SCREENRENDERREASON phase, NumericValue jumpValue) {
		// A full render always counts as changed.
		prepareRender(true, phase);
		// shortcut during co-browsing
		if (phase == SCREENRENDERREASON.cobrowse) {
			return;
		}
		Calendar.getInstance();
		// Only a proceeding render records the counter, which onContinue then advances.
		if (phase == SCREENRENDERREASON.proceed) {
			lastCount = counter.getCount();
		}
		if (context.isRecording()) {
			context.recorder.record();
		}
	}

	/**
	 * initialize conditions, actions, root element and navigation
	 */
	public final void initialize() {
		if (helpTiming != null) {
			helpTiming.initialize(context);
		}
		for (Assertion i : actions) {
			i.bindContext(context);
		}
		if (rootElement != null) {
			rootElement.initialize(context);
		}
		if (navigation != null) {
			navigation.initialize(context);
		}
	}

	/**
	 * @return can render
	 */
	public final boolean canRender() {
		boolean ok = true;
		// A false help timing condition skips the root element check; any refusal adds one to the
		// counter when the context counts skips.
		if (helpTiming != null) {
			ok = helpTiming.evaluate();
		}
		if (ok && rootElement != null) {
			ok = rootElement.canRender();
		}
		if (!ok && context.isCountingSkips()) {
			context.getCounter().add(1);
		}
		return ok;
	}

	// ------------
	/**
	 * pick the screen text, else the fallback text
	 * 
	 * @param text           screen text
	 * @param fallback       root element text
	 * @param forInterviewer interviewer variant
	 * @return values to use
	 */
	private static String pickText(BaseText text, BaseText fallback, boolean forInterviewer) {
		// Both variants are trimmed; a screen text hides the fallback even when it trims to empty.
		if (text != null) {
			return forInterviewer ? text.getBody().trim() : text.toString().trim();
		} else if (fallback != null) {
			return forInterviewer ? fallback.getBody().trim() : fallback.toString().trim();
		} else {
			return "";
		}
	}

	/**
	 * reset navigation
	 */
	public final void resetNavigation() {
		if (navigation != null) {
			navigation.reset();
		}
	}

	/**
	 * save values of all questions
	 */
	public final void saveQuestionValues() {
		List<AbstractQuestion> all = getQuestions();
		for (AbstractQuestion i : all) {
			i.saveValue();
		}
	}

	/**
	 * flag rendered field
	 * 
	 * @return
	 */
	public final boolean isRendered() {
		return rendered;
	}

	/**
	 * check for question that accepts value
	 * 
	 * @return
	 */
	public final boolean hasInputQuestion() {
		List<AbstractQuestion> all = getQuestions();
		for (AbstractQuestion i : all) {
			if (i.isAnswerable()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * flag rendered field, also on the questions
	 * 
	 * @param set
	 */
	public final void setRendered(boolean set) {
		// The flag is pushed to every question, also when clearing it.
		rendered = set;
		for (AbstractQuestion cur : getQuestions()) {
			cur.setVisited(set);
		}
	}

	/**
	 * @param forInterviewer
	 * @return
	 */
	public final String resolveHtmlPre(boolean forInterviewer) {
		if (htmlPre == null) {
			return "";
		}
		return htmlPre.getFormatted(forInterviewer, true);
	}

	/**
	 * @param forInterviewer
	 * @return
	 */
	public final String resolveHtmlPost(boolean forInterviewer) {
		if (htmlPost == null) {
			return "";
		}
		return htmlPost.getFormatted(forInterviewer, true);
	}

	public final ValueLabelGroup getNavigation() {
		return navigation;
	}

	public final void setLastCount(int count) {
		lastCount = count;
	}

	public final List<Assertion> getActions() {
		return actions;
	}

	/**
	 * @return
	 */
	public final String getJumpTarget() {
		return jumpTarget;
	}

	/**
	 * @param string
	 */
	public final void setJumpTarget(String string) {
		// Jumps from this screen are dropped first, so at most one is added back; an empty or null
		// target only clears them.
		context.resetJumps(name);
		// there is a target =remember that
		if (!quabedex.base.misc.DataUtils.isAnyEmpty(string)) {
			context.addJump(new NextScreenJump(name, string));
		}
		jumpTarget = string;
	}

	/**
	 * prepare leaving screen- set timer
	 */
	public final void storeTimeout() {
		if (context.isTimedScreen(name)) {
			// set the render timestamp to the session variable "_timeoutts"
			context.getVariable("_timeoutts").setValue(new NumericValue(renderTimeMillis));
		}
	}

	public final void finishRootElement() {
		if (rootElement == null) {
			return;
		}
		rootElement.finish();
	}

	/**
	 * store time spent on the screen
	 */
	public final void cleanup() {
		if (context.isTimedScreen(name)) {
			Question counter = context.getVariable(Ressources.durationKey(name));
			// Milliseconds since render, 0 if the screen was never timed; e.g. render at 10000 and
			// now 12500 give 2500.
			long currentTimeMillis = (renderTimeMillis == 0) ? 0 : System.currentTimeMillis() - renderTimeMillis;
			// first keeps the first non-zero duration, last overwrites, all sums, e.g. visits of
			// 2500 and 1500 give 4000.
			if (context.getTimerOccurence() == OCCURENCE.first) {
				if (counter.getValue().value > 0) {
					// process only first visit - return others
					return;
				}
				counter.setValue(new NumericValue(currentTimeMillis));
			} else if (context.getTimerOccurence() == OCCURENCE.last) {
				counter.setValue(new NumericValue(currentTimeMillis));
			} else if (context.getTimerOccurence() == OCCURENCE.all) {
				counter.setValue(new NumericValue(counter.getValue().value + currentTimeMillis));
			}
		}
	}

	/**
	 * action on return to previous screen
	 */
	public final void onBack() {
		context.runScreenBackBlock();
		if (rootElement != null) {
			rootElement.onBack();
		}
		BuildConfig.isPreviewMode();
	}

	public final void onContinue() {
		// advance counter
		counter.setCount(lastCount + 1);
		context.runScreenContinueBlock();
		if (rootElement != null) {
			rootElement.onContinue();
		}
		BuildConfig.isPreviewMode();
	}

	/**
	 * advance counter to account for initial visit
	 */
	public final void initCounter() {
		// A following onContinue without a proceed render then sets the counter to 1.
		lastCount = 0;
		counter.setCount(1);
	}

	public final SurveyScriptCompiler getContext() {
		return context;
	}

	// extension interface - to be implemented
	public void customize() {
	}

	/**
	 * called when the screen is shown again or its input arrives
	 */
	public abstract void onLoad();

	public void render(PrintWriter writer, DataEntityMap input, DatabaseAccess conn, RequestParams rqParams) {
		// Overrides that skip this call lose the visit count.
		registerVisit();
	}

	// extension interface - to be implemented
	public void renderAfter(PrintWriter writer, DataEntityMap input, DatabaseAccess conn, RequestParams rqParams) {
	}

	@SuppressWarnings("javadoc")
	public final Expression getHelpTiming() {
		return helpTiming;
	}

	@SuppressWarnings("javadoc")
	public final String getHelpText() {
		return helpText;
	}

	@SuppressWarnings("javadoc")
	public final Block getBlock() {
		return template;
	}

	/**
	 * @return
	 */
	public final int getLastCount() {
		return lastCount;
	}

	@SuppressWarnings("javadoc")
	public final ScreenType getScreenType() {
		return screenType;
	}

	/**
	 * screen id
	 * 
	 * @return
	 */
	public final int getElementIndex() {
		return elementIndex;
	}

	/**
	 * number of elements in block
	 * 
	 * @return
	 */
	public final int getElementCount() {
		return elementCount;
	}

	public final void setElementCount(int count) {
		elementCount = count;
	}

	public void reportAssertion(AssertionResult result, PrintWriter out) {
	}

	/**
	 * add a text to the list and set its format
	 * 
	 * @param value
	 * @param list
	 */
	protected final void addValue(BaseText value, List<BaseText> list) {
		if (value == null || list == null) {
			return;
		}
		list.add(value);
		// Each text is tagged with the screen name and its 1-based position, e.g. the third text
		// added gets 3; null texts are skipped and take no position.
		value.setMeta(new TextFormat(name, list.size()));
	}

	/**
	 * @return all texts of the screen
	 */
	public List<BaseText> collectTexts() {
		// The order of these calls fixes the positions given in addValue, so reordering renumbers
		// every text.
		List<BaseText> list = new LinkedList<BaseText>();
		addValue(preHelpText, list);
		addValue(preInterviewerHelpText, list);
		addValue(questionText, list);
		addValue(postInterviewerHelpText, list);
		addValue(postHelpText, list);
		for (AbstractQuestion i : getQuestions()) {
			int number = 0;
			for (BaseText j : i.collectValues()) {
				addValue(j, list);
				// Question texts also carry the question name and their own 1-based index within
				// that question.
				j.getMeta().setSuffix(i.getName());
				j.getMeta().setIndex(++number);
			}
		}
		addValue(htmlPre, list);
		// navigation
		if (navigation != null) {
			for (BaseText choice : navigation.getExportItems()) {
				addValue(choice, list);
			}
		}
		addValue(htmlPost, list);
		// assertions
		for (Assertion i : actions) {
			addValue(i.getText(), list);
		}
		// css
		addValue(cssValue, list);
		// js
		addValue(jsValue, list);
		// json
		addValue(jsonValue, list);
		return list;
	}

}
