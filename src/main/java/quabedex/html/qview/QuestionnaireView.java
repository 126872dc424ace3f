package quabedex.html.qview;

import de.jalvivan.q.capi.model.UploadEntry;
import de.jalvivan.q.translation.controller.DatabaseAccess;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import quabedex.base.AbstractQuestion;
import quabedex.base.AssertionResult;
import quabedex.base.AsciiConverter;
import quabedex.base.BaseText;
import quabedex.base.BuildConfig;
import quabedex.base.Colmap;
import quabedex.base.DataEntityMap;
import quabedex.base.Element2;
import quabedex.base.GridQuestion2;
import quabedex.base.LineBuffer;
import quabedex.base.Message2;
import quabedex.base.MessageReporter;
import quabedex.base.MultiGridQuestion;
import quabedex.base.MultiQuestion;
import quabedex.base.NumDatalistQuestion;
import quabedex.base.NumericValue;
import quabedex.base.NumericVariable;
import quabedex.base.OpenQuestion;
import quabedex.base.PageRenderer;
import quabedex.base.TextItem;
import quabedex.base.QScreen;
import quabedex.base.QuotaEntity;
import quabedex.base.RequestParams;
import quabedex.base.RessourceAccess;
import quabedex.base.Ressources;
import quabedex.base.SingleQuestion2;
import quabedex.base.SurveyContext;
import quabedex.base.SurveyInfo;
import quabedex.base.SurveyScriptCompiler;
import quabedex.base.TextQuestion;
import quabedex.base.TokenProvider;
import quabedex.base.DateTime;
import quabedex.base.FileUpload;
import quabedex.base.VarIncSettings;
import quabedex.base.Variable;
import quabedex.base.enums.LOGLEVEL;
import quabedex.base.enums.SCREENRENDERREASON;
import quabedex.base.json.export.JsonQuestionnaire;
import quabedex.base.json.model.SurveySettings;
import quabedex.base.misc.DataUtils;
import quabedex.base.tokenizer.TokenizerException;
import quabedex.html.qview.HTMLTools.CSSClass;
import quabedex.html.qview.HTMLTools.HTMLTag;
import quabedex.html.server.SurveyServer;

public class QuestionnaireView implements SurveyContext {
	
	
	private String pageKey;
	private String surveyName;
	private String resultId;
	private String respondentCode;
	private SurveyServer server;
	private String pageName;
	private SurveyScriptCompiler engine;
	private DateTime inputTrace;
	private DateTime outputTrace;
	private long startTime;

	private MessageReporter logger;

	private boolean finished;

	private QViewSettings variables;

	/**
	 * Creates a new questionnaire proxy.
	 * @param context the request parameters
	 * @param server the survey server
	 * @param pageKey the page key used for usage logging
	 * @param name the survey name
	 * @param path the case path
	 * @param caseId the case identifier
	 * @param lastPage the page name to start with
	 * @param args the user specified arguments
	 * @param lang the language code
	 * @param login questionnaire in login mode
	 */
	public QuestionnaireView (RequestParams context, SurveyServer server, String pageKey, String name, String path, String caseId, String lastPage, String[] args, String lang, boolean login) {
		this(context, server, server.getServerInfo(), pageKey, name, path, caseId, lastPage, args, lang, login);
	}
	
	/**
	 * Creates a new questionnaire proxy.
	 * @param context the request parameters
	 * @param server the survey server
	 * @param report the log handler
	 * @param pageKey the page key used for usage logging
	 * @param name the survey name
	 * @param path the case path
	 * @param caseId the case identifier
	 * @param lastPage the page name to start with
	 * @param args the user specified arguments
	 * @param lang the language code
	 * @param login questionnaire in login mode
	 */
	public QuestionnaireView (RequestParams context, SurveyServer server, MessageReporter report, String pageKey, String name, String path, String caseId, 
				String lastPage, String[] args, String lang, boolean login) {
		this.server = server;
		this.logger = report;
		this.pageKey = pageKey;
		this.surveyName = name;
		this.resultId = path;
		this.respondentCode = caseId;
		initialize(context, server.openSkriptReader(name, args), lastPage, args, lang, login);
	}


	private void initialize(RequestParams requestParams, TokenProvider input, String pageName, String[] args, String lang, boolean login) {
		// With no script reader, engine stays null; most methods of this view call engine and so
		// must not be used then.
		if (input == null) {
			logger.reportDebugError ("fatal skript parsing error");
			return;
		}
		inputTrace = new DateTime();
		// outputTrace is set before the engine is built, so it is never null once initialize got
		// past the input check.
		resetTrace();
		RessourceAccess rA = server.getFileRessources();
		SurveySettings config = rA.loadSurveySettings(surveyName);
		SectionTemplate st   = new SectionTemplate(rA.findLogin(surveyName, "template.html"));
		variables = new QViewSettings(config == null ? new LinkedHashMap<String,String>() : config.getSettingsMap());
		variables.setHandler(st);
		engine = new SurveyScriptCompiler(this, variables, args, lang, pageName, input);
		// A null main block leaves engine null as well, and finishSetup is then never called.
		if (engine.mainBlock == null) { // main block missing: the script doesn't compile
			engine = null;
			return;
		}
		engine.finishSetup(requestParams, login);
		if (logger.isDebug()) {
			// Quotas with a matching viewing time variable are removed by list.remove, which
			// relies on QuotaEntity.equals; whatever remains is reported as a quota missing from
			// the script.
			List<QuotaEntity> list = server.getFileRessources().listAllQuotas(surveyName);
			for (NumericVariable viewItem : engine.getViewingTimeMap().values()) {
				list.remove (new QuotaEntity(viewItem.getName(), 0, 0, "", ""));
			}
			for (QuotaEntity name : list) {
				logger.reportError(String.format("%s [%s]", Ressources.resourceMap.getText("ERR_QUOTA_MISS_SCRIPT"), name.getName()));
			}
		}
	}
	
	@Override
	public final MessageReporter getLogger() {
		return logger;
	}

	public final void render(PrintWriter output, DataEntityMap values, DatabaseAccess dbA, RequestParams context, boolean live) {
		resetTrace();
		engine.render(output, values, dbA, context, live);			
	}
	
	public final void restore (SurveyInfo info, DataEntityMap values) throws IOException, TokenizerException {
		restoreState (info, values, false, true);
	}

	public final void restoreState (SurveyInfo info, DataEntityMap values, boolean resetOutputTrace, boolean markActive) throws IOException, TokenizerException {		
		// Data is imported first, so _caseid below is read from the restored values.
		engine.importData(info, values);
		respondentCode = info.findVariable("_caseid").getValue();
		resultId = info.getRespId();
		inputTrace = new DateTime(info.getStartDate());
		pageName = info.getCurrent();
		// resetTrace runs after inputTrace is restored; with resetOutputTrace the stored end date
		// then replaces the fresh outputTrace.
		resetTrace();
		// Only an unfinished case marked active is added to the status log.
		if (!finished && markActive) {
			server.addStatusLog(surveyName, respondentCode, resultId);
		}
		if (resetOutputTrace) 
			outputTrace = new DateTime(info.getEndDate()); 
	}
	
	public final PageRenderer getVariables () {
		return variables;
	}

	public final void renderPage(PrintWriter output, DataEntityMap values, DatabaseAccess dbA, RequestParams requestParams) {
		resetTrace();
		engine.resetDurationVar();
		QScreen screen = engine.getScreenMap().get(pageName);
		screen.render(output, values, dbA, requestParams);
	}
	
	public final void renderAgain (PrintWriter output, DataEntityMap values, DatabaseAccess dbA, RequestParams requestParams) {
		resetTrace();
		engine.resetDurationVar();
		QScreen screen = engine.getScreenMap().get(pageName);
		screen.renderAfter(output, values, dbA, requestParams);
	}
	
	public final void renderCurrent(PrintWriter writer, DatabaseAccess dbA, RequestParams context) {
		QScreen screen = engine.getScreenMap().get(pageName);
		// Without a screen for the current page the main block is rendered with a null screen.
		if (screen == null)
			engine.mainBlock.render(writer, null, true, logger, dbA, context);
		else {
			screen.storeTimeout();
			engine.mainBlock.findBlock(pageName).render(writer, screen, true, logger, dbA, context);
		}
	}

	@Override
	public final void log(String pageName) {
		this.pageName = pageName;
	}
	

	/**
	 * Finishes the interview.
	 * @param defaultTime <code>true</code> marks the interview as completed and uses the survey default time if no finish time is set
	 * @param exit the exit result; its exit code is used as finish time if it has messages
	 * @param writeData <code>true</code> runs the data write block
	 * @param incrementBreaks <code>true</code> increments the break count
	 * @param log <code>true</code> renders the finished page
	 * @param serverCall <code>true</code> skips the log and usage entries
	 * @param writer the output
	 */
	@Override
	public final void render(boolean defaultTime, AssertionResult exit, boolean writeData, boolean incrementBreaks, boolean log, boolean serverCall, PrintWriter writer) {
		// When viewing times are being written, only the record update, the cookie removal, the
		// usage entry and the finished page run; timers, the data write block and break counting
		// are skipped.
		if (engine.isWriteViewingTimes()) {
			if (server.isLicensed()) {
				SurveyInfo info = createState(true);
				server.getFileRessources().applyRecordUpdate(info, !engine.hasDataWriteCondition());
			}
			server.removeCaseCookie(this);
			if (!serverCall && !DataUtils.isAnyEmpty(pageKey)) {
				double duration = engine.getVariable("_duration").getValue().value;
				server.addUsage2(pageKey, surveyName, respondentCode, duration, true);
			}
			if (log) {
				renderFinished(writer, exit, engine.getFinishedValue());
			}
		}
		else {		
			engine.finishTimers();
			// The rounded finished value is the finish time, e.g. 12.6 gives 13; with defaultTime
			// a value of 0 is replaced by the survey default time.
			long now = Math.round (engine.getFinishedValue());
			if (defaultTime && now == 0) {
				now = engine.getSurveyDefaultTime();
			}
			// An exit result with at least one message overrides both values above with its exit
			// code.
			if (exit != null && exit.messages != null && exit.messages.size() > 0) {
				now = exit.exitCode;
			}
			Variable resume = engine.getVariable("_resume");
			// _resume is 0 when defaultTime is set and 1 otherwise; it is read back after the data
			// write block, so that block can change the outcome below.
			resume.setValue(new NumericValue(defaultTime ? 0 : 1));
			engine.setRoundTime (now);
			if (writeData)
				engine.runDataWriteBlock();
			if (incrementBreaks) {
				engine.incrementBreakCount();
			}
			if (finished) {
				if (log) {
					renderFinished(writer, exit, engine.getFinishedValue());
				}
				server.removeCaseCookie(this);
			} 
			else {
				// isbreak is true whenever _resume no longer rounds to 1, e.g. 0 or 2.
				boolean isbreak = (int) Math.round (resume.getValue().value) != 1;
				if (isbreak) {
					List<QScreen> errored = new LinkedList<QScreen>();
					for (QScreen screen : engine.getScreenMap().values()) {
						if (screen.isRendered() && screen.hasErrors()) {
							errored.add(screen);
						}
					}
					// Switching to viewing-time mode here must come before the license check and
					// the serverCall branch below: from then on the record update, cookie removal
					// and usage entry of this path are skipped.
					if (!errored.isEmpty() && engine.containsLanguage("cati"))
						engine.setWriteViewingTimes(true);
				}
				// Runs after the switch above, so a case changed to viewing-time mode still writes
				// its entries.
				if (isbreak)
					engine.writeViewingTimeEntries();
				RessourceAccess dA = server.getFileRessources();
				if (server.isLicensed() && !engine.isWriteViewingTimes()) {
					SurveyInfo info = createState(isbreak);
					// The data write condition only matters for breaks; otherwise the second
					// argument is always false.
					dA.applyRecordUpdate(info, !engine.hasDataWriteCondition() && isbreak);
				}
				if (!serverCall) {
					server.getAccessForSurvey(surveyName).setEnabled(surveyName, resultId, isbreak);
					int duration = (int) Math.round(engine.getFinishedValue());
					if (isbreak) {
						server.markFinished (surveyName, respondentCode, resultId, duration, pageName);
					} else {
						server.markCancelled (surveyName, respondentCode, resultId, duration, pageName);
					}
				}
				// Only runs when ResetOnCmpl is off, so an instant upload and a reset never happen
				// in the same call.
				if (!serverCall && engine.isInstantUploadEnabled() && !engine.isResetOnComplete()) {
					List<String> resultList = new LinkedList<String>();
					if (server.getCapiService().uploadCase(surveyName, resultId, respondentCode, resultList))
						engine.incrementInstantUpload(true);
				}
				if (log) {
					renderFinished(writer, exit, engine.getFinishedValue());
				}
				if (!serverCall && !engine.isWriteViewingTimes()) {
					if (engine.isResetOnComplete()) {
						engine.log(LOGLEVEL.INFO, "ResetOnCmpl executed");
						dA.isValidLogin(surveyName, respondentCode, resultId);
					}
					else if (BuildConfig.isCapiBuild()) {
						if (engine.isUploadOnComplete()) {
							dA.addUpload (new UploadEntry(surveyName, respondentCode));
						}
					}
					server.removeCaseCookie(this);
					if (!DataUtils.isAnyEmpty(pageKey)) {
						double duration = engine.getVariable("_duration").getValue().value;
						server.addUsage2(pageKey, surveyName, respondentCode, duration, isbreak);
					}
				}
			}
		}
	}
	
	@Override
	public final void save() {
		if (server.isLicensed()) {
			try {
				// serverCall is true and all other flags false: no data write block, no break
				// count, no finished page, no log or usage entries. Exceptions are printed, never
				// thrown to the caller.
				render(false, null, false, false, false, true, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private void renderFinished (PrintWriter output, AssertionResult exit, double finishedValue) {
		QViewSettings qv = engine.getPageRenderer();
		String finishedScreenName = qv.getFinishedScreenText();
		// A finished screen named in the settings takes precedence over the finished.msg file.
		if (finishedScreenName != null) {
			QScreen screen = engine.getScreenMap().get (finishedScreenName);
			if (screen != null) {
				screen.render(output, exit, SCREENRENDERREASON.finished, new NumericValue(finishedValue));
				return;
			}
		}
		LineBuffer finMsg = null;
		RessourceAccess dA = server.getFileRessources();
		finMsg = dA.findLogin(surveyName, "finished.msg");
		// A missing finished.msg yields an empty "_finishedmsg" entry instead of none.
		BaseText finishedMessage = engine.addEntry("_finishedmsg", finMsg != null ? finMsg.toString() : "");
		finishedMessage.onLoad(engine);
		String messages = "";
		if (exit != null) {
			List<Message2> list = exit.findMessages (4, null);
			for (Iterator<Message2> iterator = list.iterator(); iterator.hasNext();) {
				Message2 aMessage = iterator.next();
				messages += aMessage.text;
				if (iterator.hasNext()) {
					messages += "<br>";
				}
			}
		}
		logger.writeValue (output, engine, exit, new NumericValue(finishedValue));
	}
	
	public final void changeLanguage (String lang, PrintWriter writer) {
		// The language row is loaded before the screen renders again, so the new texts are used.
		engine.loadRow(lang);
		QScreen screen = engine.getScreenMap().get(pageName);
		screen.storeTimeout();
		screen.render(writer, null, SCREENRENDERREASON.changelanguage, null);
	}
	
	@Override
	public final String getPath() {
		return resultId;
	}

	@Override
	public final String getName() {
		return surveyName;
	}

	public final void setRespondentCode(String caseId) {
		respondentCode = caseId;
	}

	@Override
	public final SurveyScriptCompiler getScript() {
		return engine;
	}
	
	public final void startPage (String sessionId) {
		startTime = System.currentTimeMillis();
		engine.setSessionId(sessionId);
	}
	
	public final long getStartTime() {
		return startTime;
	}
	private SurveyInfo createState (boolean log) {
		// Both traces must be set; inputTrace is only null if initialize returned before its
		// assignment.
		String start = inputTrace.toString();
		String end	= outputTrace.toString();
		return new SurveyInfo(engine, pageName, start, end, resultId, log);
	}
	
	@Override
	public final SurveyServer getHtmlPage() {
		return server;
	}

	@Override
	public final boolean isActive() {
		return server.isLicensed();
	}
	
	@Override
	public final RessourceAccess getTextAccess() {
		return server.getDatabaseRessources();
	}

	@Override
	public final RessourceAccess getDataAccess() {
		return server.getFileRessources();
	}
	
	@Override
	public final RessourceAccess getMetaAccess () {
		return server.getAccessForSurvey(surveyName);
	}

	@Override
	public final RessourceAccess getAccessFor(SurveySettings settings) {
		return server.getAccessForSurvey(surveyName);
	}

	/**
	 * Build a language string resource file and return it in a {@link LineBuffer}.
	 * @param vis the settings naming the language resource file
	 * @return the string resource file
	 */
	public final LineBuffer createTexts(VarIncSettings vis) {
		LineBuffer buff		= new LineBuffer();
		Colmap     colmap	= server.getFileRessources().getColumnMap(surveyName);
		String     filename	= vis.getLanguageRessourceFile();
		
		// Without a column map the returned buffer stays empty.
		if (colmap != null) {
			AsciiConverter ac = new AsciiConverter (server.getFileRessources(), colmap);
			Colmap accessColumns = ac.getColumns();
			engine.renderTexts (vis, buff, accessColumns, filename);
		}
		return buff;
	}
	
	public final JsonQuestionnaire toJson (List<String> groupTypes, boolean allLanguages) {
		return new JsonQuestionnaire (engine, groupTypes, true, allLanguages);
	}
	
	public final Colmap getColmap() {
		return engine.buildColmap();
	}
	
	/**
	 * Summarize the questionnaire text to a LineBuffer
	 * @param cellImages passed on to the metadata builder
	 * @return the text elements
	 */
	public final LineBuffer getScreenText (boolean cellImages) {
		return engine.buildMetadata (cellImages);
	}

	public final void completePage () {
		if (!engine.isWriteViewingTimes()) {
			engine.runTimeoutBlock();
			QScreen screen = engine.getScreen (pageName);
			if (screen != null)
				screen.storeTimeout();
		}
		// incrementBreaks is true here, unlike in save(); the timeout block only runs outside
		// viewing-time mode.
		render (false, null, false, true, false, false, null);
	}
	
	public final void leavePage () {
		QScreen screen = engine.getScreen (pageName);
		if (screen != null)
			screen.onLoad();
	}

	/**
	 * @return the folder of the survey's files
	 */
	@Override
	public final String getDataDir() {
		return server.getFileRessources().getSurveyFolder(surveyName).getPath();
	}

	/**
	 * @return the host name of this computer
	 */
	@Override
	public final String getComputerName() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			// Falls back to "localhost" when the local host name cannot be resolved.
			return "localhost";
		}
	}

	/**
	 * @return true if the survey setting "writelogfile" enables the case log files
	 */
	@Override
	public final boolean isLogEnabled() {
		// Returns false when "writelogfile" is absent, since parseBoolean of null is false.
		return Boolean.parseBoolean(variables.getOptions().get("writelogfile"));
	}

	@Override
	public final String getTitle() {
		return server.getBaseUrl();
	}
	
	public final DateTime getInputTrace() {
		return inputTrace;
	}
	
	public final DateTime getOutputTrace() {
		return outputTrace;
	}
	
	public final void resetTrace () {
		this.outputTrace = new DateTime();
	}
	
	@Override
	public final String getId() {
		return respondentCode;
	}

	public final String getPageNameValue() {
		return pageName;
	}

	public final void setFinished (boolean f) {
		finished = f;
	}
	
	
	///// static methods /////
	public static String tagName (HTMLTools.HTMLTag tag) {
		String tagName = null;
		// Returns null for any tag other than SPAN and DIV.
		switch (tag) {
		case SPAN: tagName = "span"; break;
		case DIV: tagName = "div"; break;
		}
		return tagName;
	}
	
	private static String cssClassName(CSSClass c) {
		String cN = "";
		switch (c) {
		case   TEXTQ: 		cN = "textq"; break;
		case   OPENQ: 		cN = "openq"; break;
		case   NUMQ: 		cN = "numq"; break;
		case   PASSWDQ: 	cN = "passwdq"; break;
		case   SINGLEQ: 	cN = "singleq"; break;
		case   MULTIQ: 		cN = "multiq"; break;
		case   SINGLEGRIDQ: cN = "singlegridq"; break;
		case   MULTIGRIDQ:	cN = "multigridq"; break;
		case   SLIDERQ:		cN = "sliderq"; break;
		case   UPLOADQ:		cN = "uploadq"; break;
		// Other classes use the lower case enum name, e.g. QLABELOPEN gives "qlabelopen".
		default:			cN = c.name().toLowerCase();
		}
		return cN;
	}

	public static String cssClassNames(CSSClass... c) {
		String cN = "";
		if (c != null) {
			for (CSSClass cssClass: c) 
				cN += cssClassName (cssClass) + " ";
		}
		// The trim drops the trailing space, e.g. SINGLEQ, MULTIQ gives "singleq multiq"; null or
		// no classes give "".
		return cN.trim();
	}

	/**
	 * Builds a &lt;td&gt; string with attributes
	 * @param attributes a Map&lt;String,String&gt; with attribute name as key.
	 * @param content html as text
	 * @param style Any string to precede the CssClass names 
	 * @param CSSClass the css class names to use
	 * @return the cell html 
	 */
	public static String buildCellWithAttributes (Map<String,String> attributes, String content, String style, CSSClass... CSSClass) {
		// A non-empty style is placed before the class names, separated by one space.
		String astyle = style == null || style.length() == 0 ? "" : style + " ";
		String pats = "";
		// Attribute values are inserted as given, in the key order of the map.
		for (String key:attributes.keySet()) {
			String value = attributes.get(key);
			pats += String.format(" %s=\"%s\"", key, value);
		}
		String attrStyle = " class=\"" + astyle + cssClassNames(CSSClass) + "\"";
		return String.format("<td%s%s>%s</td>", pats, attrStyle, content);
	}
	
	public static String buildCell(String id, String name, int colspan, int rowspan, 
			String content, CSSClass... CSSClass) {
		return buildStyledCell (id, name, colspan, rowspan, content, null, CSSClass);
	}	
	
	public static String buildStyledCell(String id, String name, int colspan, int rowspan, 
			String content, String style, CSSClass... CSSClass) {
		return buildFullCell (id, name, colspan, rowspan, content, null, style, CSSClass);
	}	


	public static String buildFullCell(String id, String name, int colspan, int rowspan, 
			String content, String cstyle, String style, CSSClass... CSSClass) {
		// Empty or null id, name, style and content are left out; colspan and rowspan are only
		// written when 2 or more.
		String astyle = style == null || style.length() == 0 ? "" : style + " ";
		String attrStyle = " class=\"" + astyle + cssClassNames(CSSClass) + "\"";
		String eStyle = cstyle == null || cstyle.length() == 0 ? "" : " style=\"" + cstyle + "\"";
		String eid = id == null || id.length() == 0 ? "" : " id=\"" + id + "\"";
		String ename = name == null || name.length() == 0 ? "" : " name=\"" + name + "\"";
		String ecolspan = colspan < 2 ? "" : " colspan=\"" + colspan + "\"";
		String erowspan = rowspan < 2 ? "" : " rowspan=\"" + rowspan + "\"";
		String econtent = content == null || content.length() == 0 ? "" : content;
		// Attribute order is colspan, rowspan, style, id, name, then class.
		return "<td" + ecolspan + erowspan + eStyle + eid + ename + attrStyle + ">" + econtent + "</td>";
	}
	

	/**
	 * Returns the CSS class name of a question
	 * @param question the question
	 * @return the class name of the question type, or an empty string
	 */
	public static String getQuestionCssClass(AbstractQuestion question) {
		String qClass = "";
		// The order of checks decides the class when a question matches more than one type;
		// questions matching none get "".
		if (question instanceof SingleQuestion2)
			qClass = cssClassName(CSSClass.SINGLEQ);
		else if (question instanceof MultiQuestion)
			qClass = cssClassName(CSSClass.MULTIQ);
		else if (question instanceof TextQuestion)
			qClass = cssClassName(CSSClass.TEXTQ);
		else if (question instanceof OpenQuestion) {
			qClass = cssClassName(CSSClass.OPENQ);
			// TextItem is checked after FileUpload, so a question that is both gets "passwdq".
			if (question instanceof FileUpload)
				qClass = cssClassName(CSSClass.UPLOADQ);
			if (question instanceof TextItem) 
				qClass = cssClassName(CSSClass.PASSWDQ);
		}
		else if (question instanceof NumDatalistQuestion) 
			qClass = cssClassName(CSSClass.NUMQ);
		else if (question instanceof GridQuestion2)
			qClass = cssClassName(CSSClass.SINGLEGRIDQ);
		else if (question instanceof MultiGridQuestion)
			qClass = cssClassName(CSSClass.MULTIGRIDQ);
		return qClass;
	}
	

	
	/**
	 * @param skript the survey script
	 * @param vName the variable name
	 * @param size the visible size
	 * @param maxlength number of visible lines, if &gt; 1, a textarea will be generated
	 * @param cols number of columns in a text area
	 * @return HTML string
	 */
	public static String createOpenInput(SurveyScriptCompiler skript, String vName, int size, int maxlength, int cols) {
		Variable entry = skript.getVariable(vName);
		// An unknown variable gives an empty value; known values are escaped before going into the
		// attribute or textarea.
		String value = entry == null ? "" : escapeText(entry.toIntegerString());
		String style = cssClassName(CSSClass.QLABELOPEN);
		// A maxlength of 1 or less gives a single-line input; larger values become the textarea
		// row count.
		if (maxlength <= 1)
			return "<input qvariable qtype=\"open\" varname=\"" + vName + "\" type=\"text\" name=\"" + vName + "\" class=\"" + style
					+ "\" size=\"" + size + "\" value=\"" + value + "\">";
		return String.format ("<textarea qtype=\"open\" varname=\"%s\" name=\"%s\" class=\"%s\" rows=\"%d\" cols=\"%d\">%s</textarea>", vName, vName, style, maxlength, cols, value);
	}

	private static String escapeText(String text) {
		// A null text gives an empty string.
		if (text == null)
			return "";
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			switch (ch) {
			// Escapes the five characters that can end an attribute value or start markup.
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(ch);
			}
		}
		return sb.toString();
	}


	/**
	 * @param target the img id
	 * @return img Html string (only opening tag)
	 */
	public static String imageTag(String target) {
		return "<img id=\"" + target + "\">";
	}

	public static String wrapInTag(HTMLTag tagName, String content, CSSClass...classes) {
		String html = "";
		// Null content gives an empty string and no tag at all.
		if (content != null) {
			html = "<" + tagName(tagName) + " class=\"" + cssClassNames(classes) + "\">" + content + "</" + tagName(tagName) + ">";
		}
		return html;
	}

	/**
	 * Splits a line buffer into rows and appends them to the target buffer, the cells of a row separated by a column separator cell (qcolseparator)
	 * @param source the buffer the rows are appended to
	 * @param columns number of columns
	 * @param buff the lines with cell contents
	 * @param rowSpecifier the css class of the rows, "none" for no class
	 * @param values the elements; hidden ones are passed on to the split
	 * @param colStart passed on to the split
	 */
	public static void appendRows(LineBuffer source, int columns, LineBuffer buff, String rowSpecifier, List<Element2> values, int colStart) {
		// Elements of type 4 are recorded under the count of other elements seen so far, e.g.
		// types 1, 4, 1 give the set {1}.
		Set<Integer> hidden = new HashSet<Integer>();
		int  vE = 0;
		if (values != null) {
			for (Element2 e:values) {
				if (e.getType() == 4) {
					hidden.add(new Integer(vE));
					continue;
				}
				vE++;
			}
		}
		String colSep = "<td class=\"" + cssClassName(CSSClass.QCOLSEPARATOR) + "\"></td>";
		// The row specifier must not be null; "none" omits the class attribute.
		String styleTag = !rowSpecifier.equals("none") ? " class=\"" + rowSpecifier  + "\"" : "";
		LineBuffer rows[] = buff.splitIntoColumns(columns, hidden, colStart);
		for (int i = 0; i < rows.length; i++) {
			String aLine = "<tr" + styleTag + ">";
			rows[i].rewind();
			
			// The separator cell goes only between cells, so a row of n cells gets n - 1
			// separators.
			while (rows[i].hasNext()) {
				aLine += rows[i].next();
				if (rows[i].hasNext()) {
					aLine += colSep;
				}
			}
			source.addLine(aLine + "</tr>");
		}

	}
}
