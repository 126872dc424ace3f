package quabedex.base;

import de.jalvivan.q.translation.controller.DatabaseAccess;
import de.jalvivan.q.webcati.model.CatiSysVariables;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.UUID;

import quabedex.base.enums.GRIDERRORTYPE;
import quabedex.base.enums.HELPTEXT_POSITION;
import quabedex.base.enums.IDMODE;
import quabedex.base.enums.LOGLEVEL;
import quabedex.base.enums.MIXEDMODE;
import quabedex.base.enums.OCCURENCE;
import quabedex.base.enums.POSTEDIT;
import quabedex.base.enums.QTYPE;
import quabedex.base.enums.SCREENRENDERREASON;
import quabedex.base.enums.SCRIPT_ACTION;
import quabedex.base.enums.SCRIPT_COMMAND;
import quabedex.base.enums.SYSVARS;
import quabedex.base.json.export.ElementList;
import quabedex.base.json.model.NextScreenJump;
import quabedex.base.json.reporting.JDataObject;
import quabedex.base.misc.DataUtils;
import quabedex.base.tokenizer.Token;
import quabedex.base.tokenizer.TokenList;
import quabedex.base.tokenizer.TokenizerException;
import quabedex.html.qview.QViewSettings;
import quabedex.html.qview.QuestionnaireView;

/**
 * Compiles a survey script (a {@link TokenProvider} of statements) into the main block, screens,
 * questions, variables, action blocks and settings, and holds the interview's state at run time:
 * current screen and history, values, render reason, pending action blocks, timers and finish value.
 */
public final class SurveyScriptCompiler implements ActionContext {

	// token kinds
	private static final int WORD = 2;
	private static final int SUBLIST = 4;
	private static final int BRACEBLOCK = 6;
	private static final int COMMA = 7;
	private static final int EQUALS = 8;

	private static final String MAIN_BLOCK = "main";
	private static final String SYSTEM_NAME = "quabedex";
	private static final String SYSTEM_VERSION = "2.3.10";

	/** the questionnaire this script runs in */
	public final SurveyContext environment;
	/** the root of the block tree */
	public Block mainBlock;
	/** the follow-up block, appended to the main block */
	public Block followUpBlock;
	/** records the screens shown while recording is on */
	public final Recorder recorder;

	private final QViewSettings settings;
	private final MessageReporter logger;
	private final String[] surveyArgs;
	private String language;

	// symbol tables
	private final Map<String, Question> variables = new LinkedHashMap<>();
	private final Map<String, AbstractQuestion> questions = new LinkedHashMap<>();
	private final Map<String, QScreen> screens = new LinkedHashMap<>();
	private final Map<String, Block> blocks = new LinkedHashMap<>();
	private final Map<String, ActionBlock2> actionBlocks = new HashMap<>();
	private final Map<SCRIPT_COMMAND, ActionBlock2> globalBlocks = new HashMap<>();
	private final Map<String, QuotaRule> quotaGroups = new LinkedHashMap<>();
	private final Map<String, NumFormat> numFormats = new HashMap<>();
	private final Map<String, VariableArray> varArrays = new HashMap<>();
	private final Map<String, BaseText> entries = new LinkedHashMap<>();
	private final Map<String, String> scriptTexts = new HashMap<>(); // the script's own texts of the entries a language changed
	private final Map<String, NumericVariable> viewingTimes = new LinkedHashMap<>();
	private final Map<String, DatabaseConnection> dbConnections = new HashMap<>();
	private final Map<String, SimpleDatabaseConnection> simpleDbConnections = new HashMap<>();
	private final Map<String, MailSender> mailboxes = new HashMap<>();
	private final Map<String, String> exportMappings = new LinkedHashMap<>();
	private final Map<String, String> colmapNames = new HashMap<>();
	private final Map<String, Boolean> options = new HashMap<>();
	private final List<FilterSpec> filters = new LinkedList<>();
	// quota variables counted in this case, and the resource files it read
	private final List<String> excludedVars = new LinkedList<>();
	private final List<String> includedFiles = new LinkedList<>();
	private final List<String> languages = new LinkedList<>();
	private final List<String> tableColumns = new LinkedList<>();
	private final Set<String> specialNames = new HashSet<>();
	private final Set<String> timedScreens = new HashSet<>();
	private ElementList whitelist = new ElementList();
	private String whitelistName;
	private String tablePrefix;
	private String infoMailboxName;
	private String labelText = "";
	private HELPTEXT_POSITION helpTextPosition = HELPTEXT_POSITION.text;
	private OCCURENCE timerOccurence = OCCURENCE.first;
	private IDMODE idMode = IDMODE.s;
	private char decimalSeparator = '.';
	private char groupingSeparator = ',';
	private long surveyDefaultTime = 1;
	private POSTEDIT postEdit = POSTEDIT.none;
	private GRIDERRORTYPE gridErrorType = GRIDERRORTYPE.all;
	private String openAssertionText;
	private BaseText invalidIdText, missingText;
	private int minNumAnswers;
	private int autoSubmitDelay;
	private ForwardEntities forwards;

	// run-time state
	private String currentScreen;
	private String pendingScreen;
	private final Stack<String> screenStack = new Stack<>();
	private final List<NextScreenJump> nextScreenJumps = new LinkedList<>();
	private final LinkedList<DataEntity> changedQuestions = new LinkedList<>();
	private final LinkedList<DataEntity> changedScreens = new LinkedList<>();
	private SCREENRENDERREASON renderReason = SCREENRENDERREASON.other;
	private final Counter counter = new Counter();
	private final Counter viewingTimer = new Counter();
	private double finishedValue;
	private boolean finished;
	private boolean writeViewingTimes;
	private boolean started;
	private boolean capiUploadPrepared;
	private boolean instantUpload;
	private int instantUploads;
	private boolean resetOnComplete;
	private boolean sendInfoMail;
	private int breakCount;
	private long startMillis;
	private long postProcStartMillis;
	private String sessionId;
	private final String randomPass = UUID.randomUUID().toString();
	private CatiSysVariables catiSysVariables = new CatiSysVariables();
	private BaseText browserMessage, invalidNavigationMessage, invalidSingleMessage, enterPasswordButton, printPdfMessage;

	/**
	 * Compiles the survey script.
	 * @param view the questionnaire
	 * @param settings the page settings (screen type)
	 * @param args the survey arguments
	 * @param lang the language code, may be null
	 * @param pageName the screen to start with, may be null
	 * @param input the script statements
	 */
	public SurveyScriptCompiler(QuestionnaireView view, QViewSettings settings, String[] args, String lang, String pageName,
			TokenProvider input) {
		this.environment = view;
		this.settings = settings;
		this.logger = view.getLogger();
		this.surveyArgs = args == null ? new String[0] : args;
		this.language = lang;
		this.currentScreen = pageName;
		this.recorder = new Recorder();
		this.startMillis = System.currentTimeMillis();
		this.postProcStartMillis = startMillis;

		browserMessage = addEntry("_browsermsg", "Bitte benutzen Sie die Schaltflächen des Fragebogens.");
		invalidNavigationMessage = addEntry("_invalidnavmsg", "Ungültige Navigation.");
		invalidSingleMessage = addEntry("_invalidsinglemsg", "Ungültige Eingabe.");
		enterPasswordButton = addEntry("_enterpasswordbtn", "Passwort eingeben");
		printPdfMessage = addEntry("_passwordmsg", "Bitte geben Sie Ihr Passwort ein.");
		invalidIdText = addEntry("_invalididtext", "Bitte beantworten Sie @item.");
		missingText = addEntry("_missingtext", "Bitte beantworten Sie die Frage.");

		createSystemVariables();
		settings.prepare(this);
		try {
			compile(input);
		} catch (IOException | TokenizerException ex) {
			logger.reportDebugError("skript parsing error: " + ex.getMessage());
		}
		link();
		if (language != null)
			loadRow(language);
	}

	///// compile time: statements /////

	private void createSystemVariables() {
		for (SYSVARS sv : SYSVARS.values()) {
			String name = sv.name();
			Question q;
			switch (sv) {
			case _caseid:
			case _browser:
			case _os:
			case _infomail:
			case _infomailsubject:
			case _infomailrecipient:
				q = new StringVariable(name, this);
				break;
			default:
				q = new SimpleVariable(name, this);
			}
			variables.put(name, q);
		}
		// the texts @tt1..@tt20 of the page template, empty unless the script sets them (text template1 = "...")
		for (int i = 1; i <= 20; i++)
			variables.put("template" + i, new TextElement("template" + i, this));
	}

	/**
	 * The statement loop: hands each statement to the class that parses it.
	 */
	private void compile(TokenProvider input) throws IOException, TokenizerException {
		if (input == null)
			return;
		while (input.hasNext()) {
			TokenList line = input.nextToken();
			if (line == null)
				continue;
			Token[] cmds = line.getTokenArray();
			if (cmds.length == 0)
				continue;
			String kw = cmds[0].getText().toLowerCase();
			String name = cmds.length > 1 ? cmds[1].getText() : null;
			SCRIPT_COMMAND command = getScriptCommand(kw);
			if (command.name().endsWith("actionblock")) {
				compileActionBlock(command, cmds);
				continue;
			}
			switch (kw) {
			case "block":
				compileBlock(cmds, input);
				break;
			case "screen":
				compileScreen(cmds, input);
				break;
			case "singleq":
			case "multiq":
			case "numq":
			case "openq":
			case "textq":
			case "singlegridq":
			case "multigridq":
				compileQuestion(kw, cmds, input);
				break;
			case "labels":
				if (checkDeclaration(cmds, 2))
					addVariable(new LabelGroup(name, input, this));
				break;
			case "single":
				if (checkDeclaration(cmds, 2))
					addVariable(new SingleQuestion(name, input, assigned(cmds, 2), this, Variable.VARTYPE.UNDEFINED));
				break;
			case "text":
				if (checkDeclaration(cmds, 2))
					addVariable(new TextElement(name, this, cmds.length > 3 ? cmds[3].getText() : "", false));
				break;
			case "string":
				if (checkDeclaration(cmds, 2))
					addVariable(new StringVariable(name, this));
				break;
			case "date":
				if (checkDeclaration(cmds, 2))
					addVariable(new DateVariable(name, cmds.length > 2 && cmds[cmds.length - 1].equalsText("now"), this));
				break;
			case "numeric":
				if (checkDeclaration(cmds, 3)) {
					// numeric name [=] expression
					Token[] field = Token.tokensBefore(cmds, 2);
					Token[] expr = assigned(cmds, 2);
					Token[] def = new Token[field.length + expr.length];
					System.arraycopy(field, 0, def, 0, field.length);
					System.arraycopy(expr, 0, def, field.length, expr.length);
					NumericVariable nv = new NumericVariable(def, this);
					addVariable(nv);
					viewingTimes.put(nv.getName(), nv);
				}
				break;
			case "array":
				if (checkDeclaration(cmds, 3))
					addVariable(new QArray(name, parseSize(assigned(cmds, 2)[0]), this, true));
				break;
			case "textarray":
				if (checkDeclaration(cmds, 3))
					addVariable(new TextArrayElement(name, assigned(cmds, 2), this));
				break;
			case "decimalformat":
				if (checkDeclaration(cmds, 3))
					addVariable(new DecimalFormatElement(name, rawArgs(cmds, 2), this));
				break;
			case "vararray":
				if (checkDeclaration(cmds, 3))
					varArrays.put(name, new VariableArray(name, listArgs(cmds, 2), this));
				break;
			case "actionblock":
				if (cmds.length == 4 && cmds[2].getKind() == EQUALS && cmds[3].getKind() == BRACEBLOCK)
					actionBlocks.put(name, new ActionBlock2(name, ((TokenList) cmds[3]).getTokenArray(), this));
				else
					logger.reportDebugError("invalid actionblock definition: " + Token.join(cmds));
				break;
			case "quota":
				if (cmds.length > 2)
					quotaGroups.put(name, new QuotaRule(name, Token.join(Token.tokensAfter(cmds, cmds[2].getKind() == EQUALS ? 2 : 1)), this));
				break;
			case "numformat":
				compileNumFormat(cmds);
				break;
			case "filter":
				compileFilter(cmds);
				break;
			case "mailbox":
				compileMailbox(cmds);
				break;
			case "databaseconnection":
				if (cmds.length > 3)
					dbConnections.put(name, new DatabaseConnection(this, name, rawArgs(cmds, 2)));
				break;
			case "simpledatabaseconnection":
				if (cmds.length > 3) {
					SimpleDatabaseConnection sdc = new SimpleDatabaseConnection(this, name, rawArgs(cmds, 2));
					sdc.parseArgs();
					simpleDbConnections.put(name, sdc);
				}
				break;
			default:
				if (cmds.length == 2 && cmds[1].getKind() == BRACEBLOCK)
					// a settings section, e.g. html { ... }
					settings.createParts(((TokenList) cmds[1]).getTokens(), kw, logger, this);
				else if (!compileOption(kw, cmds))
					logger.reportDebugError("unknown statement: " + Token.join(cmds));
			}
		}
	}

	private boolean checkDeclaration(Token[] cmds, int minLength) {
		if (cmds.length < minLength || cmds[1].getKind() != WORD) {
			logger.reportDebugError("invalid declaration: " + Token.join(cmds));
			return false;
		}
		checkVarName(cmds[1].getText());
		return true;
	}

	/**
	 * @return the tokens from <code>start</code> on, without a leading <code>=</code>
	 */
	private static Token[] assigned(Token[] cmds, int start) {
		Token[] args = Token.tokensAfter(cmds, start - 1);
		if (args.length > 0 && args[0].getKind() == EQUALS)
			args = Token.tokensAfter(args, 0);
		return args;
	}

	/**
	 * @return the argument tokens of <code>name = (a, b)</code>, <code>name (a, b)</code> or <code>name = a, b</code>, with the commas
	 */
	private static Token[] rawArgs(Token[] cmds, int start) {
		Token[] args = assigned(cmds, start);
		if (args.length == 1 && args[0].getKind() == SUBLIST)
			args = ((TokenList) args[0]).getTokenArray();
		return args;
	}

	/**
	 * @return the argument tokens of <code>name = (a, b)</code>, <code>name (a, b)</code> or <code>name = a, b</code>, without commas
	 */
	private static Token[] listArgs(Token[] cmds, int start) {
		Token[] args = rawArgs(cmds, start);
		List<Token> res = new ArrayList<>();
		for (Token t : args)
			if (t.getKind() != COMMA)
				res.add(t);
		return res.toArray(new Token[res.size()]);
	}

	private int parseSize(Token t) {
		Token[] inner = t.getKind() == SUBLIST || t.getKind() == 5 ? ((TokenList) t).getTokenArray() : new Token[] { t };
		int size = inner.length == 1 ? AesDecryptAction.parseIntSafe(inner[0].getText()) : 0;
		if (size <= 0)
			logger.reportDebugError("invalid array size: " + t.toSourceText());
		return Math.max(size, 1);
	}

	private void compileActionBlock(SCRIPT_COMMAND command, Token[] cmds) {
		if (globalBlocks.containsKey(command))
			logger.reportDebugError("duplicate " + command.name());
		ActionBlock2 ab = AesDecryptAction.buildActionBlock(cmds, this);
		if (ab != null)
			globalBlocks.put(command, ab);
	}

	private void compileBlock(Token[] cmds, TokenProvider input) throws IOException, TokenizerException {
		if (cmds.length < 2) {
			logger.reportDebugError("invalid block definition");
			return;
		}
		String name = cmds[1].getText();
		if (blocks.containsKey(name))
			logger.reportDebugError("duplicate block " + name);
		// block name = child child ... or block name = first to last
		Block b = new Block(name, listArgs(cmds, 2), this, blocks, input, environment, logger, whitelist);
		blocks.put(name, b);
		// children are defined before their parents: the main block is the one named "main", else the last one
		if (b.isFollowUp())
			followUpBlock = b;
		else if (mainBlock == null || !mainBlock.getName().equalsIgnoreCase(MAIN_BLOCK))
			mainBlock = b;
	}

	private void compileScreen(Token[] cmds, TokenProvider input) throws IOException, TokenizerException {
		if (cmds.length < 2) {
			logger.reportDebugError("invalid screen definition");
			return;
		}
		String name = cmds[1].getText();
		if (screens.containsKey(name))
			logger.reportDebugError("duplicate screen " + name);
		QuestionSource source = new QuestionSource(cmds, QTYPE.screen, settings, input, this);
		QScreen screen = logger.createCommandByName(name, source, cmds, questions, this, getResourceAccess(), settings);
		if (screen != null) {
			screens.put(name, screen);
			// a final block, so that blocks can name the screen as a child
			blocks.put(name, new Block(name, screen, environment));
		}
	}

	private void compileQuestion(String kw, Token[] cmds, TokenProvider input) throws IOException, TokenizerException {
		if (cmds.length < 2) {
			logger.reportDebugError("invalid question definition: " + kw);
			return;
		}
		String name = cmds[1].getText();
		if (questions.containsKey(name))
			logger.reportDebugError("duplicate question " + name);
		QTYPE type = kw.equals("textq") ? QTYPE.openq : QTYPE.valueOf(kw);
		QuestionSource source = new QuestionSource(cmds, type, settings, input, this);
		AbstractQuestion q;
		switch (kw) {
		case "singleq":
			q = new SingleQuestion2(source);
			break;
		case "multiq":
			q = new MultiQuestion(source);
			break;
		case "numq":
			q = new NumDatalistQuestion(source);
			break;
		case "openq":
			q = new OpenQuestion(source);
			break;
		case "textq":
			q = new TextQuestion(source);
			break;
		case "singlegridq":
			q = new GridQuestion2(source);
			break;
		default:
			q = new MultiGridQuestion(source);
		}
		questions.put(name, q);
	}

	/**
	 * <code>numformat name = (intDigits, maxIntDigits, fractionDigits, maxFractionDigits), min, max[, "onText"[, special]]</code>
	 */
	private void compileNumFormat(Token[] cmds) {
		Token[] args = cmds.length > 2 ? assigned(cmds, 2) : new Token[0];
		List<Token[]> parts = Token.split(args, COMMA);
		if (parts.size() < 3 || parts.get(0).length != 1 || parts.get(0)[0].getKind() != SUBLIST) {
			logger.reportDebugError("invalid numformat: " + Token.join(cmds));
			return;
		}
		Token[] b = listArgs(parts.get(0), 0);
		int[] bounds = new int[4];
		for (int i = 0; i < 4 && i < b.length; i++)
			bounds[i] = AesDecryptAction.parseIntSafe(b[i].getText());
		double min = AesDecryptAction.parseDoubleValue(Token.join(parts.get(1)));
		double max = AesDecryptAction.parseDoubleValue(Token.join(parts.get(2)));
		String onName = parts.size() > 3 ? parts.get(3)[0].getText() : "";
		boolean special = parts.size() > 4;
		double specialValue = special ? AesDecryptAction.parseDoubleValue(Token.join(parts.get(4))) : 0;
		String name = cmds[1].getText();
		numFormats.put(name, new NumFormat(name, bounds, min, max, onName, special, specialValue, this));
	}

	/**
	 * <code>filter = expression</code> or <code>filter name = expression</code>
	 */
	private void compileFilter(Token[] cmds) {
		int eq = -1;
		for (int i = 1; i < cmds.length && eq < 0; i++)
			if (cmds[i].getKind() == EQUALS)
				eq = i;
		if (eq < 1 || eq == cmds.length - 1 || eq > 2) {
			logger.reportDebugError("invalid filter: " + Token.join(cmds));
			return;
		}
		Token[] condition = Token.tokensAfter(cmds, eq);
		filters.add(new FilterSpec(eq == 2 ? cmds[1].getText() : null, Token.join(condition), condition));
	}

	/**
	 * <code>mailbox name = (host, address, user, password)</code>
	 */
	private void compileMailbox(Token[] cmds) {
		Token[] args = cmds.length > 2 ? listArgs(cmds, 2) : new Token[0];
		if (args.length != 4) {
			logger.reportDebugError("invalid mailbox definition: " + Token.join(cmds));
			return;
		}
		String name = cmds[1].getText();
		MailSender ms = new MailSender(this, name, args[0].getText(), args[1].getText(), args[2].getText(), args[3].getText());
		ms.checkConnection();
		mailboxes.put(name, ms);
	}

	/**
	 * Reads an option statement <code>name = value</code>.
	 * @return false if the keyword is no option
	 */
	private boolean compileOption(String kw, Token[] cmds) {
		if (cmds.length < 3 || cmds[1].getKind() != EQUALS)
			return false;
		String value = cmds[2].getText();
		Token[] values = listArgs(cmds, 1);
		switch (kw) {
		case "ignorefilter":
		case "ignoreassert":
		case "ignorenomissing":
		case "disableexitonassert":
		case "keyboard":
		case "showhelp":
		case "showinterviewerhelp":
		case "timer":
		case "countskips":
		case "saveonback":
		case "recording":
		case "send":
		case "cati":
		case "backbuttononfinish":
		case "templatesonfinish":
		case "uploadoncomplete":
		case "instantupload":
		case "resetoncomplete":
		case "feedback":
		case "changelogger":
		case "resetquestions":
			options.put(kw, AesDecryptAction.parseYesNo(value, logger));
			if (kw.equals("instantupload"))
				instantUpload = options.get(kw);
			else if (kw.equals("resetoncomplete"))
				resetOnComplete = options.get(kw);
			return true;
		case "postedit":
			postEdit = enumOption(POSTEDIT.class, kw, value, postEdit);
			return true;
		case "griderrortype":
			gridErrorType = enumOption(GRIDERRORTYPE.class, kw, value, gridErrorType);
			return true;
		case "openassertiontext":
			openAssertionText = value;
			return true;
		case "invalididtext":
			invalidIdText.applyAnswer(value, this);
			return true;
		case "missingtext":
			missingText.applyAnswer(value, this);
			return true;
		case "minnumanswers":
			minNumAnswers = AesDecryptAction.parseIntSafe(value);
			return true;
		case "autosubmitdelay":
			autoSubmitDelay = AesDecryptAction.parseIntSafe(value);
			return true;
		case "forward":
			// forward = ("header", "text", (condition), position), ...
			List<Token> fw = new ArrayList<>();
			for (Token t : Token.tokensAfter(cmds, 1))
				if (t.getKind() != COMMA)
					fw.add(t);
			forwards = new ForwardEntities(fw.toArray(new Token[fw.size()]), this);
			return true;
		case "label":
			labelText = value;
			return true;
		case "helptextposition":
			helpTextPosition = enumOption(HELPTEXT_POSITION.class, kw, value, helpTextPosition);
			return true;
		case "timeroccurence":
			timerOccurence = enumOption(OCCURENCE.class, kw, value, timerOccurence);
			return true;
		case "idmode":
			idMode = enumOption(IDMODE.class, kw, value, idMode);
			return true;
		case "decimalseparator":
			if (value.length() == 1)
				decimalSeparator = value.charAt(0);
			return true;
		case "groupingseparator":
			if (value.length() == 1)
				groupingSeparator = value.charAt(0);
			return true;
		case "defaulttime":
			surveyDefaultTime = AesDecryptAction.parseLongValue(value);
			return true;
		case "tableprefix":
			tablePrefix = value;
			return true;
		case "infomailbox":
			infoMailboxName = value;
			return true;
		case "whitelist":
			whitelistName = value;
			loadWhitelist(value);
			return true;
		case "timedscreens":
			// each timed screen gets a data column with its viewing time
			for (Token t : values)
				if (timedScreens.add(t.getText()))
					registerVariable(Ressources.durationKey(t.getText()));
			return true;
		case "languages":
			for (Token t : values)
				languages.add(t.getText().toLowerCase());
			return true;
		case "specialnames":
			for (Token t : values)
				specialNames.add(t.getText());
			return true;
		case "export":
		case "colmap":
			// export = (name, mapping, ...)
			for (int i = 0; i + 1 < values.length; i += 2)
				(kw.equals("export") ? exportMappings : colmapNames).put(values[i].getText(), values[i + 1].getText());
			return true;
		default:
			return false;
		}
	}

	/**
	 * @return the constant of the option value, or the current one after reporting an unknown value
	 */
	private <E extends Enum<E>> E enumOption(Class<E> type, String option, String value, E current) {
		for (E e : type.getEnumConstants())
			if (e.name().equalsIgnoreCase(value))
				return e;
		logger.reportDebugError(String.format("invalid value of %s: %s", option, value));
		return current;
	}

	/**
	 * Loads the named whitelist file: one name a line, prefixed with <code>block:</code>, <code>screen:</code> or none for a question.
	 */
	private void loadWhitelist(String name) {
		LineBuffer lb = getResourceAccess().findLogin(getSurveyId(), name);
		whitelist = new ElementList();
		if (lb == null) {
			logger.reportDebugError("whitelist not found: " + name);
			return;
		}
		lb.rewind();
		while (lb.hasNext()) {
			String line = lb.next().trim();
			if (line.startsWith("block:"))
				whitelist.addBlock(line.substring(6).trim());
			else if (line.startsWith("screen:"))
				whitelist.addScreen(line.substring(7).trim());
			else if (!line.isEmpty())
				whitelist.addQuestion(line);
		}
	}

	/**
	 * Resolves the references after the last statement and binds the block tree.
	 */
	private void link() {
		for (VariableArray va : varArrays.values())
			va.resolveVariables();
		for (Question q : variables.values())
			if (q instanceof SingleQuestion)
				q.resolve(); // single name = expression: its variable
		for (ActionBlock2 ab : globalBlocks.values())
			ab.execute(this); // links the global blocks once, as Block.prepare does for its own
		for (BaseText entry : entries.values())
			entry.onLoad(this); // binds the variables the texts insert
		if (mainBlock == null) {
			logger.reportDebugError("main block missing");
			return;
		}
		if (followUpBlock != null && followUpBlock != mainBlock)
			mainBlock.addChild(followUpBlock);
		mainBlock.setParentRecursive(null, true);
		mainBlock.prepare(this);
		mainBlock.shuffleOrder();
		for (String s : timedScreens)
			if (!screens.containsKey(s))
				logger.reportDebugWarning("timed screen not found: " + s);
	}

	///// statics /////

	/**
	 * @param name a question sub-statement keyword
	 * @return its command, {@link SCRIPT_COMMAND#unknown} for other words
	 */
	public static SCRIPT_COMMAND getScriptCommand(String name) {
		for (SCRIPT_COMMAND c : SCRIPT_COMMAND.values())
			if (c.name().equalsIgnoreCase(name))
				return c;
		return SCRIPT_COMMAND.unknown;
	}

	/**
	 * @param name an action keyword (if, for, while and foreach carry a trailing underscore in the enum)
	 * @return its action, {@link SCRIPT_ACTION#unknown} for other words
	 */
	public static SCRIPT_ACTION scriptAction(String name) {
		for (SCRIPT_ACTION a : SCRIPT_ACTION.values()) {
			String n = a.name();
			if (n.endsWith("_"))
				n = n.substring(0, n.length() - 1);
			if (n.equalsIgnoreCase(name))
				return a;
		}
		return SCRIPT_ACTION.unknown;
	}

	/** @return the interview mode of this build */
	public static MIXEDMODE getMode() {
		return BuildConfig.getMixedMode();
	}

	public static String getSystemVersion() {
		return SYSTEM_VERSION;
	}

	///// diagnostics /////

	public MessageReporter getLogger() {
		return logger;
	}

	public void logError(String message) {
		log(LOGLEVEL.ERROR, message);
	}

	public void log(LOGLEVEL level, String message) {
		getResourceAccess().logWithSource(level, this, sessionId == null ? message : "[" + sessionId + "] " + message);
		if (level == LOGLEVEL.ERROR)
			logger.reportDebugError(message);
	}

	///// symbol tables /////

	public Question getVariable(String name) {
		if (name == null)
			return null;
		Question q = variables.get(name);
		// prequota.cell names a cell of a CATI prequota whose value the address field cati.address.<prequota> holds
		int dot = name.indexOf('.');
		if (q == null && dot > 0 && variables.containsKey("cati.address." + name.substring(0, dot)))
			q = new CatiQuotaCell(name.substring(0, dot), name.substring(dot + 1), this);
		return q;
	}

	public boolean hasVariable(String name) {
		return variables.containsKey(name);
	}

	public Collection<Question> getVariables() {
		return variables.values();
	}

	public VariableArray getVarArray(String name) {
		return varArrays.get(name);
	}

	public AbstractQuestion getQuestion(String name) {
		return questions.get(name);
	}

	public Map<String, AbstractQuestion> getQuestionMap() {
		return questions;
	}

	public QScreen getScreen(String name) {
		return name == null ? null : screens.get(name);
	}

	public Map<String, QScreen> getScreenMap() {
		return screens;
	}

	public ActionBlock2 getActionBlock(String name) {
		return actionBlocks.get(name);
	}

	public QuotaRule getQuotaGroup(String name) {
		return quotaGroups.get(name);
	}

	public Map<String, QuotaRule> getQuotaGroups() {
		return quotaGroups;
	}

	/**
	 * @param name a block or an array variable holding the order
	 * @return the sort source, or null
	 */
	public ScriptSource findSortSource(String name) {
		Block b = blocks.get(name);
		if (b != null)
			return b;
		Question q = getVariable(name);
		if (q instanceof QArray)
			return new SortKeySource(this, name, (QArray) q);
		logger.reportDebugError("sort source not found: " + name);
		return null;
	}

	public NumFormat getNumFormat(String name) {
		return numFormats.get(name);
	}

	/** @return the whitelist the survey is limited to, null if it has none */
	public ElementList getWhitelist() {
		return whitelist.isEmpty() ? null : whitelist;
	}

	public String getWhitelistName() {
		return whitelistName;
	}

	public Set<String> getSpecialNames() {
		return specialNames;
	}

	public String getColmapName(String name) {
		String s = colmapNames.get(name);
		return s == null ? name : s;
	}

	public String getExportMapping(String name) {
		return exportMappings.getOrDefault(name, MessageReporter.toIdentifier(name));
	}

	public Map<String, String> getExportMappings() {
		return exportMappings;
	}

	public List<String> getExcludedVars() {
		return excludedVars;
	}

	public List<String> getIncludedFiles() {
		return includedFiles;
	}

	public List<FilterSpec> getFilters() {
		return filters;
	}

	public DatabaseConnection getDbConnection(String name) {
		return dbConnections.get(name);
	}

	public SimpleDatabaseConnection getSimpleDbConnection(String name) {
		return simpleDbConnections.get(name);
	}

	public MailSender getMailbox(String name) {
		return mailboxes.get(name);
	}

	public MailSender getInfoMailbox() {
		return infoMailboxName == null ? null : mailboxes.get(infoMailboxName);
	}

	///// registration /////

	public void addVariable(Question var) {
		addVariable(var, false);
	}

	/**
	 * @param var the variable
	 * @param dataColumn true for a variable that holds a question's answer and is a column of the data file
	 */
	public void addVariable(Question var, boolean dataColumn) {
		if (variables.containsKey(var.getName()))
			logger.reportDebugError("duplicate variable " + var.getName());
		variables.put(var.getName(), var);
		if (dataColumn)
			tableColumns.add(var.getName());
	}

	/**
	 * Adds a numeric data column of the given name.
	 */
	public void registerVariable(String name) {
		addVariable(new SimpleVariable(name, this), true);
	}

	/**
	 * Adds the cells of a grid question; the array is resolved by its name like a variable.
	 */
	public void addReferenceArray(ReferenceArray array) {
		addVariable(array);
	}

	/**
	 * Reports names that cannot be variable names: empty, not starting with a letter, or with other characters
	 * than letters, digits, '_' and '.'.
	 */
	public void checkVarName(String name) {
		if (DataUtils.isAnyEmpty(name) || !Character.isLetter(name.charAt(0)) || !name.matches("[\\p{L}0-9_.]+"))
			logger.reportDebugError("invalid variable name: " + name);
	}

	/**
	 * Adds a text entry; entries are translated by {@link #loadRow(String)}.
	 * @param name the entry name, null for an anonymous entry
	 * @param text the text
	 * @return the entry
	 */
	public BaseText addEntry(String name, String text) {
		BaseText entry = new TextExpression(name, text == null ? "" : text, this);
		if (name != null)
			entries.put(name, entry);
		return entry;
	}

	/**
	 * Adds a text entry and resolves its references at once.
	 */
	public BaseText registerText(String name, String text) {
		BaseText entry = addEntry(name, text);
		entry.onLoad(this);
		return entry;
	}

	public Map<String, BaseText> getEntryMap() {
		return entries;
	}

	/** Marks a quota variable as counted in this case. */
	public void addExportedVar(String name) {
		if (!excludedVars.contains(name))
			excludedVars.add(name);
	}

	public void addJump(NextScreenJump jump) {
		if (!nextScreenJumps.contains(jump))
			nextScreenJumps.add(jump);
	}

	public String getLabelText() {
		return labelText;
	}

	public boolean containsLanguage(String lang) {
		return lang != null && languages.contains(lang.toLowerCase());
	}

	///// options /////

	private boolean option(String name) {
		Boolean b = options.get(name);
		return b != null && b;
	}

	public boolean isIgnoreFilter() {
		return option("ignorefilter");
	}

	public boolean isIgnoreAssert() {
		return option("ignoreassert");
	}

	public boolean isIgnoreNoMissing() {
		return option("ignorenomissing");
	}

	public boolean isExitOnAssertDisabled() {
		return option("disableexitonassert");
	}

	public boolean isKeyboardEnabled() {
		return option("keyboard");
	}

	public boolean isShowHelp() {
		return option("showhelp");
	}

	public boolean isShowInterviewerHelp() {
		return option("showinterviewerhelp");
	}

	public boolean isTimerEnabled() {
		return option("timer");
	}

	public boolean isTimedScreen(String name) {
		return isTimerEnabled() && timedScreens.contains(name);
	}

	public boolean isCountingSkips() {
		return option("countskips");
	}

	public boolean isSaveOnBack() {
		return option("saveonback");
	}

	public boolean isRecording() {
		return option("recording");
	}

	public boolean isSendAllowed() {
		return option("send");
	}

	public boolean isCatiAllowed() {
		return option("cati");
	}

	/** @return true if the interview runs under CATI, i.e. the CATI system variables carry a session */
	public boolean isCatiSet() {
		return isCatiAllowed() && catiSysVariables.getSessionId() != null;
	}

	public boolean isFeedbackEnabled() {
		return option("feedback");
	}

	public boolean isChangeLoggerEnabled() {
		return option("changelogger");
	}

	/** @return true if the answers of a screen are reset when it is shown again */
	public boolean resetsQuestions() {
		return option("resetquestions");
	}

	public POSTEDIT getPostEdit() {
		return postEdit;
	}

	public GRIDERRORTYPE getGridErrorType() {
		return gridErrorType;
	}

	public boolean hasOpenAssertion() {
		return openAssertionText != null;
	}

	/** @return the message of the assertions on open label texts; <code>@value</code> stands for the label */
	public String getOpenAssertionText() {
		return openAssertionText;
	}

	/** @return the message of a missing answer; <code>@item</code> stands for the item */
	public String getInvalidIdText() {
		return invalidIdText.getFormatted(true, true);
	}

	public String getMissingText() {
		return missingText.getFormatted(true, true);
	}

	public int getMinNumAnswers() {
		return minNumAnswers;
	}

	/** @return the delay in milliseconds after which a single choice submits the page, 0 for none */
	public int getAutoSubmitDelay() {
		return autoSubmitDelay;
	}

	/** @return true while a whitelist restricts the labels shown */
	public boolean getRootChapter() {
		return !whitelist.isEmpty();
	}

	/** @return the login of the CATI interviewer, empty outside CATI */
	public String getInterviewer() {
		String login = catiSysVariables.getUserLogin();
		return login == null ? "" : login;
	}

	public List<String> getLanguages() {
		return languages;
	}

	public boolean isBackButtonOnFinish() {
		return option("backbuttononfinish");
	}

	public boolean isTemplatesOnFinish() {
		return option("templatesonfinish");
	}

	/** @return true if the case is uploaded when it is completed: set by the script or by PrepareCapiUpload */
	public boolean isUploadOnComplete() {
		return option("uploadoncomplete") || capiUploadPrepared;
	}

	public boolean isInstantUploadEnabled() {
		return instantUpload;
	}

	public boolean isResetOnComplete() {
		return resetOnComplete;
	}

	/** @return true if the info mail is to be sent when the case is uploaded */
	public boolean isSessionRestored() {
		return sendInfoMail;
	}

	public HELPTEXT_POSITION getHelpTextPosition() {
		return helpTextPosition;
	}

	public OCCURENCE getTimerOccurence() {
		return timerOccurence;
	}

	public ScreenType getScreenType() {
		return settings;
	}

	public IDMODE getIdMode() {
		return idMode;
	}

	public QViewSettings getPageRenderer() {
		return settings;
	}

	public char getDecimalSeparator() {
		return decimalSeparator;
	}

	public void setDecimalSeparator(char c) {
		decimalSeparator = c;
	}

	public char getGroupingSeparator() {
		return groupingSeparator;
	}

	public void setGroupingSeparator(char c) {
		groupingSeparator = c;
	}

	public long getSurveyDefaultTime() {
		return surveyDefaultTime;
	}

	///// identity and resources /////

	/** @return the survey's name, the folder of its files */
	public String getSurveyId() {
		return environment.getName();
	}

	/** @return the case number of the interview */
	public String getStudyId() {
		return environment.getId();
	}

	public String getSystemName() {
		return SYSTEM_NAME;
	}

	public String getSurveyArgsText() {
		return String.join(" ", surveyArgs);
	}

	public RessourceAccess getResourceAccess() {
		return environment.getDataAccess();
	}

	/** @return the access to the host's id and case stores */
	public RessourceAccess getResourceAccessForHost() {
		return environment.getMetaAccess();
	}

	public List<String> getTableColumns() {
		return tableColumns;
	}

	/**
	 * @param revision the survey revision, null for none
	 * @return the prefix of the survey's data tables
	 */
	public String getTablePrefix(Integer revision) {
		String prefix = tablePrefix != null ? tablePrefix : getSurveyId().replaceAll("[^A-Za-z0-9_]", "_").toLowerCase();
		return revision == null ? prefix : prefix + "_" + revision;
	}

	public List<String> getMetaNames() {
		return new LinkedList<>(entries.keySet());
	}

	public CatiSysVariables getCatiSysVariables() {
		// without fixed settings from the CATI server the survey's own CATI settings (connectprojects) apply
		if (catiSysVariables.getQFixedCatiSettings() == null)
			catiSysVariables.setQFixedCatiSettings(getResourceAccess().loadSurveySettings(getSurveyId()).getCatiSettings());
		return catiSysVariables;
	}

	/**
	 * @return the column map of the data file: one line per answerable variable
	 */
	public Colmap buildColmap() {
		Colmap colmap = new Colmap();
		// the case number comes first: the data export finds a case's rows by it
		IntStringPair caseId = new QuestionSpec(1, 10, "0").render(SYSVARS._caseid.name(), 1);
		int pos = caseId.number;
		for (Question q : variables.values()) {
			IntStringPair p = tableColumns.contains(q.getName()) ? q.getPair(pos) : null;
			if (p == null)
				continue;
			if (colmap.isEmpty())
				colmap.addEntry(caseId.text);
			colmap.addEntry(q.getName() + p.text.substring(q.getExportName().length()));
			pos = p.number;
		}
		if (!colmap.isEmpty())
			colmap.addEntry("__maxcol " + (pos - 1));
		return colmap;
	}

	/**
	 * @param cellImages with the image cells of the screens
	 * @return the texts of all screens and entries, one <code>name text</code> a line (the .lrs format)
	 */
	public LineBuffer buildMetadata(boolean cellImages) {
		LineBuffer lb = new LineBuffer();
		for (Map.Entry<String, BaseText> e : entries.entrySet()) {
			if (!cellImages && e.getKey().startsWith("_"))
				continue;
			lb.addLine(e.getKey() + " " + e.getValue().getFormatted(true, true));
		}
		return lb;
	}

	/**
	 * Writes the data description (var.inc) of the main block's questions: their columns in the data file's column map, texts and labels.
	 * @param vis the export settings
	 * @param buff the target
	 * @param columns the column map of the data file
	 * @param filename the language resource file name
	 */
	public void renderTexts(VarIncSettings vis, LineBuffer buff, Colmap columns, String filename) {
		loadRow(filename);
		AesDecryptAction.buildVarInc(vis, buff, columns, mainBlock);
		logger.printDebugObject("texts written for " + filename);
	}

	/**
	 * @return a new json data object for the current case; callers add the variables they export
	 */
	public JDataObject getJsonObject() {
		return new JDataObject();
	}

	public List<DataEntity> getDataEntities() {
		List<DataEntity> list = new LinkedList<>();
		for (Question q : variables.values())
			if (q.isAnswerable())
				list.add(new DataEntity(q.getName(), q.toText()));
		return list;
	}

	///// run time: screen flow /////

	public String getCurrentScreen() {
		return currentScreen;
	}

	public void setCurrentScreen(String name) {
		currentScreen = name;
	}

	/** Steps back to the screen shown before the current one. */
	public void popScreenStack() {
		if (!screenStack.isEmpty())
			screenStack.pop();
		if (!screenStack.isEmpty())
			currentScreen = screenStack.peek();
	}

	/** @return the pending jump target set by SetCurrentScreen, null if none */
	public String getSurveyName() {
		return pendingScreen;
	}

	public void setSurveyName(String screen) {
		pendingScreen = screen;
	}

	/**
	 * Marks a screen as the current one before it is rendered.
	 */
	public void prepareScreen(QScreen screen, SCREENRENDERREASON reason) {
		String name = screen.getName();
		currentScreen = name;
		if (reason == SCREENRENDERREASON.proceed && (screenStack.isEmpty() || !screenStack.peek().equals(name)))
			screenStack.push(name);
		changedScreens.add(new DataEntity(name, reason.name()));
		getVariable(SYSVARS._currentmillis.name()).setValue(new NumericValue(System.currentTimeMillis()));
	}

	public void setRenderReason(SCREENRENDERREASON reason) {
		renderReason = reason;
	}

	public void resetJumps(String from) {
		nextScreenJumps.removeIf(j -> from.equals(j.getFrom()));
	}

	public List<NextScreenJump> getNextScreenJumps() {
		return nextScreenJumps;
	}

	public String getScreenHistoryText() {
		return String.join(" ", screenStack);
	}

	/** Drops the change records collected while rendering the last screen. */
	public void removeListeners() {
		changedQuestions.clear();
		changedScreens.clear();
	}

	/**
	 * Renders the page of an interview: the current screen's block, or the main block from its first screen on.
	 * @param values values to take over first, may be null
	 * @param live true for a real interview; only then the start action block runs
	 */
	public void render(PrintWriter writer, DataEntityMap values, DatabaseAccess dbA, RequestParams params, boolean live) {
		if (values != null)
			applyValues(values);
		if (live && !started)
			runGlobal(SCRIPT_COMMAND.startactionblock);
		started = true;
		Block from = currentScreen == null ? null : mainBlock.findBlock(currentScreen);
		(from != null ? from : mainBlock).render(writer, null, true, logger, dbA, params);
	}

	/**
	 * Prepares the current screen of a reloaded interview for post-editing, without rendering it.
	 * @param params the request
	 * @param changed passed on to the screen: its values were changed
	 * @param runStart also run the start action block
	 */
	public void runScreenInit(RequestParams params, boolean changed, boolean runStart) {
		applyRequestParams(params);
		if (runStart)
			runGlobal(SCRIPT_COMMAND.startactionblock);
		started = true;
		QScreen screen = getScreen(currentScreen);
		if (screen != null)
			screen.prepareRender(changed, SCREENRENDERREASON.postedit);
	}

	/**
	 * Completes the setup after compiling.
	 * @param params the request
	 * @param login true when the questionnaire starts in login mode
	 */
	public void finishSetup(RequestParams params, boolean login) {
		applyRequestParams(params);
		getVariable(SYSVARS._caseid.name()).setText(environment.getId());
		counter.setCount(0);
		// a login continues an existing case
		if (login)
			runGlobal(SCRIPT_COMMAND.resumeactionblock);
	}

	/**
	 * Takes the request values that name special variables.
	 */
	public void applyRequestParams(RequestParams params) {
		if (params == null)
			return;
		String browser = params.getParameter("_browser");
		if (browser != null)
			getVariable(SYSVARS._browser.name()).setText(browser);
		String os = params.getParameter("_os");
		if (os != null)
			getVariable(SYSVARS._os.name()).setText(os);
		// the CATI server passes its system variables as json
		String cati = params.getParameter("_catisysvars");
		if (cati != null)
			catiSysVariables = DataUtils.fromJson(cati, CatiSysVariables.class);
		for (String name : specialNames) {
			String value = params.getParameter(name);
			Question q;
			if (value != null && (q = getVariable(name)) != null)
				q.setValue(value);
		}
	}

	private void applyValues(DataEntityMap values) {
		for (DataEntity de : values.allEntries()) {
			Question q = getVariable(de.getKey());
			if (q != null && q.isAnswerable()) {
				q.setValue(de.getValue());
				changedQuestions.add(de);
			}
		}
	}

	///// run time: action blocks /////

	private void runGlobal(SCRIPT_COMMAND command) {
		ActionBlock2 ab = globalBlocks.get(command);
		if (ab != null) {
			ab.reset(); // runs the actions linked in link()
		}
	}

	public void runInitBlock() {
		runGlobal(SCRIPT_COMMAND.globalinitactionblock);
	}

	public void runContinueBlock() {
		runGlobal(SCRIPT_COMMAND.globalcontinueactionblock);
	}

	public void runBackBlock() {
		runGlobal(SCRIPT_COMMAND.globalbackactionblock);
	}

	public void runPreAssertionBlock() {
		runGlobal(SCRIPT_COMMAND.globalpreassertionactionblock);
	}

	public void runScreenBackBlock() {
		runGlobal(SCRIPT_COMMAND.backactionblock);
	}

	public void runScreenContinueBlock() {
		runGlobal(SCRIPT_COMMAND.continueactionblock);
	}

	public void runTimeoutBlock() {
		runGlobal(SCRIPT_COMMAND.timeoutactionblock);
	}

	public void runDataWriteBlock() {
		runGlobal(SCRIPT_COMMAND.cmplactionblock);
	}

	public boolean hasDataWriteCondition() {
		return globalBlocks.containsKey(SCRIPT_COMMAND.cmplactionblock);
	}

	///// run time: data and messages /////

	/**
	 * Restores an interview: its state and the given values.
	 */
	public void importData(SurveyInfo info, DataEntityMap values) {
		loadData(info, values);
		if (info != null) {
			nextScreenJumps.clear();
			nextScreenJumps.addAll(info.getNextScreens());
			excludedVars.clear();
			excludedVars.addAll(info.getCQuota());
			includedFiles.clear();
			includedFiles.addAll(info.getLrs());
			if (!DataUtils.isAnyEmpty(info.getWhitelist())) {
				whitelistName = info.getWhitelist();
				loadWhitelist(whitelistName);
			}
			currentScreen = info.getCurrent();
			screenStack.clear();
			if (!DataUtils.isAnyEmpty(info.getPbar2()))
				for (String s : info.getPbar2().split(" "))
					screenStack.push(s);
			if (!DataUtils.isAnyEmpty(info.getPbar1()))
				viewingTimer.setCount(AesDecryptAction.parseIntSafe(info.getPbar1()));
			sendInfoMail = info.isSendInfomailOnUpload();
			// the order of the random blocks, and the visits of questions and screens
			for (Iterator<DataEntity> it = info.getRouting(); it.hasNext();) {
				DataEntity de = it.next();
				Block b = mainBlock == null ? null : mainBlock.findBlock(de.getKey());
				if (b != null)
					b.setSortOrder(de.getValue());
			}
			for (Map.Entry<String, Integer> e : info.getNumSubmits().entrySet()) {
				AbstractQuestion q = questions.get(e.getKey());
				if (q != null)
					q.setVisitCount(e.getValue());
			}
			for (Map.Entry<String, Integer> e : info.getNumScreenSubmits().entrySet()) {
				QScreen screen = screens.get(e.getKey());
				if (screen != null)
					screen.setVisitCount(e.getValue());
			}
			changedQuestions.clear();
			info.getLabels().forEachRemaining(changedQuestions::add);
			changedScreens.clear();
			info.getScreens().forEachRemaining(changedScreens::add);
			for (String name : info.getShownScreens()) {
				QScreen screen = screens.get(name);
				if (screen != null)
					screen.setRendered(true);
			}
		}
		runGlobal(SCRIPT_COMMAND.resumeactionblock);
	}

	/** Loads a stored case's values without running any block. */
	public void loadData(SurveyInfo info, DataEntityMap values) {
		if (info != null)
			for (DataEntity de : info.getVariables()) {
				Question q = getVariable(de.getKey());
				if (q != null)
					q.setValue(de.getValue());
			}
		if (values != null)
			applyValues(values);
	}

	/**
	 * Loads the texts of a language: the resource <code>LANG.lrs</code> of the survey, <code>name text</code> a line.
	 * @param lang the language code, or the name of an .lrs file
	 */
	public void loadRow(String lang) {
		if (lang == null)
			return;
		if (!lang.endsWith(".lrs")) // a language, not a file laid over: the script's own texts first
			scriptTexts.forEach((name, text) -> {
				entries.get(name).applyAnswer(text, this);
				entries.get(name).onLoad(this);
			});
		LineBuffer lb = getResourceAccess().findLogin(getSurveyId(), lang.endsWith(".lrs") ? lang : lang.toLowerCase() + ".lrs");
		language = lang;
		if (lb == null) {
			logger.reportDebugWarning("language texts not found: " + lang);
			return;
		}
		lb.rewind();
		while (lb.hasNext()) {
			String line = lb.next();
			int i = line.indexOf(' ');
			BaseText entry;
			if (i > 0 && (entry = entries.get(line.substring(0, i).trim())) != null) {
				scriptTexts.putIfAbsent(entry.getName(), entry.getBody());
				entry.applyAnswer(line.substring(i + 1), this);
				entry.onLoad(this); // binds the variables the new text inserts
			}
		}
		runGlobal(SCRIPT_COMMAND.changelanguageactionblock);
	}

	public LinkedList<DataEntity> getChangedQuestions() {
		return changedQuestions;
	}

	public LinkedList<DataEntity> getChangedScreens() {
		return changedScreens;
	}

	public BaseText getBrowserMessage() {
		return browserMessage;
	}

	public BaseText getInvalidNavigationMessage() {
		return invalidNavigationMessage;
	}

	public BaseText getInvalidSingleMessage() {
		return invalidSingleMessage;
	}

	public BaseText getEnterPasswordButton() {
		return enterPasswordButton;
	}

	public BaseText getPrintPdfMessage() {
		return printPdfMessage;
	}

	///// run time: finish and timers /////

	public double getFinishedValue() {
		return finishedValue;
	}

	public void setFinishedValue(double value) {
		finishedValue = value;
		finished = true;
		getVariable(SYSVARS._finished.name()).setValue(new NumericValue(value));
	}

	public void resetFinished() {
		finishedValue = 0;
		finished = false;
	}

	/** @return the exit code set by an exit action or assertion, null while the interview goes on */
	public Integer getExitCode() {
		return finished ? Integer.valueOf((int) Math.round(finishedValue)) : null;
	}

	/** @return the first forward entity whose condition holds, or null */
	public ForwardEntity getFinishForward() {
		if (forwards == null)
			return null;
		forwards.runAll(this);
		return forwards.findFirstActive();
	}

	public Counter getCounter() {
		return counter;
	}

	public Counter getViewingTimer() {
		return viewingTimer;
	}

	public String getViewingTimerValue() {
		return Integer.toString(viewingTimer.getCount());
	}

	public Map<String, NumericVariable> getViewingTimeMap() {
		return viewingTimes;
	}

	public boolean isWriteViewingTimes() {
		return writeViewingTimes;
	}

	public void setWriteViewingTimes(boolean b) {
		writeViewingTimes = b;
	}

	/** Adds the durations of the timed screens to the change records. */
	public void writeViewingTimeEntries() {
		for (String s : timedScreens) {
			Question q = getVariable(Ressources.durationKey(s));
			if (q != null)
				changedScreens.add(new DataEntity(q.getName(), q.toIntegerString()));
		}
	}

	/** Stops the interview clock: the duration becomes the time since the start in seconds. */
	public void finishTimers() {
		long now = System.currentTimeMillis();
		// while post-editing, the duration is the time since the case was reloaded
		long start = writeViewingTimes ? postProcStartMillis : startMillis;
		getVariable(SYSVARS._duration.name()).setValue(new NumericValue((now - start) / 1000.0));
		for (String s : timedScreens) {
			QScreen screen = getScreen(s);
			if (screen != null && s.equals(currentScreen))
				screen.cleanup();
		}
	}

	public void resetDurationVar() {
		startMillis = System.currentTimeMillis();
		getVariable(SYSVARS._duration.name()).setValue(new NumericValue(0));
	}

	public void resetPostProcDurationVar() {
		postProcStartMillis = System.currentTimeMillis();
	}

	/** @param time the finish code of this round, stored in the variable _finished */
	public void setRoundTime(long time) {
		getVariable(SYSVARS._finished.name()).setValue(new NumericValue(time));
	}

	public void incrementBreakCount() {
		breakCount++;
	}

	public int getBreakCount() {
		return breakCount;
	}

	public void setSessionId(String id) {
		sessionId = id;
	}

	/** @return the random pass of this interview, checked against the one the page sends back */
	public String getRandomPass() {
		return randomPass;
	}

	///// run time: upload and mail /////

	public void setCapiUploadPrepared(boolean b) {
		capiUploadPrepared = b;
	}

	public void setInstantUpload(boolean b) {
		instantUpload = b;
	}

	/** Counts an instant upload; <code>false</code> takes a count back. */
	public void incrementInstantUpload(boolean b) {
		instantUploads += b ? 1 : -1;
		if (instantUploads < 0)
			instantUploads = 0;
	}

	public void setResetOnComplete(boolean b) {
		resetOnComplete = b;
	}

	public void setSendInfoMail(boolean b) {
		sendInfoMail = b;
	}

	/**
	 * Sends the info mail (variables _infomail, _infomailsubject, _infomailrecipient) through the info mailbox.
	 * @return the result
	 */
	public InfomailResult sendInfomail() {
		MailSender ms = getInfoMailbox();
		if (ms == null)
			return new InfomailResult("no info mailbox");
		String recipient = getVariable(SYSVARS._infomailrecipient.name()).getValueString();
		String subject = getVariable(SYSVARS._infomailsubject.name()).getValueString();
		String body = getVariable(SYSVARS._infomail.name()).getValueString();
		if (!ms.sendMail(recipient, null, subject, body))
			return new InfomailResult("Couldn't send mail to " + recipient);
		getVariable(SYSVARS._infomailsentts.name()).setValue(new NumericValue(System.currentTimeMillis()));
		return new InfomailResult();
	}

	/**
	 * Records the screens shown while recording is switched on.
	 */
	public final class Recorder {

		/** Writes the current screen and the time since the start of the session to the script log. */
		public void record() {
			if (currentScreen != null)
				log(LOGLEVEL.INFO, String.format("recording screen %s at %d ms", currentScreen, System.currentTimeMillis() - startMillis));
		}
	}
}
