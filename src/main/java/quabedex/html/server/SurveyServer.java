/*
 * Builds the survey server from one settings file and then routes every servlet request. The
 * constructor resolves settings and directories, then creates the file and database resources, the
 * text map, the handlers and finally the background threads, in that order, because each later
 * step is handed this server or the resources built before it. handleRequest sends a request to
 * the WebCATI or mail handler by its client parameter, then to CAPI, the interview pages, the
 * remote client handler or, after a session login and a rights check, the admin handler. Running
 * interviews, handed-out case numbers, locked cases and progress entries are shared across request
 * threads and are guarded by synchronized methods or monitors. shutdown interrupts the threads and
 * saves the running interviews.
 */
package quabedex.html.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.persistence.PersistenceException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.Part;

import de.jalvivan.capi.CapiRequestHandler;
import de.jalvivan.q.exceptions.CatiRequestFailedException;
import de.jalvivan.q.licensing.LicenseServer;
import de.jalvivan.q.licensing.model.RequestBody;
import de.jalvivan.q.maildispatcher.MailDispatchHandler;
import de.jalvivan.q.translation.controller.DatabaseAccess;
import de.jalvivan.q.usage.model.Company;
import de.jalvivan.q.usage.model.QCase;
import de.jalvivan.q.usage.model.QServer;
import de.jalvivan.q.usage.model.Survey;
import de.jalvivan.q.usage.sender.UsageSender;
import de.jalvivan.q.webcati.AddressLabellists;
import de.jalvivan.q.webcati.CatiRequests;
import de.jalvivan.q.webcati.WebCatiRequestHandler;
import quabedex.base.BuildConfig;
import quabedex.base.ConsoleWriter;
import quabedex.base.DataEntityMap;
import quabedex.base.LineBuffer;
import quabedex.base.LoginID;
import quabedex.base.MessageReporter;
import quabedex.base.PropertiesFile;
import quabedex.base.RequestParams;
import quabedex.base.RessourceAccess;
import quabedex.base.RessourceAccessImpl;
import quabedex.base.RessourceMap;
import quabedex.base.ScriptCommand2;
import quabedex.base.SurveyInfo;
import quabedex.base.Ressources;
import quabedex.base.TokenProvider;
import quabedex.base.database.DatabaseBackend;
import quabedex.base.datatransfer.requests.FileTransferType;
import quabedex.base.enums.JDBC_DRIVER;
import quabedex.base.enums.LOGLEVEL;
import quabedex.base.enums.SERVLET_ACTION;
import quabedex.base.enums.SURVEYSTARTRESULT;
import quabedex.base.enums.USERRIGHT;
import quabedex.base.json.JSONCreator;
import quabedex.base.datatransfer.adb.AdbClient;
import quabedex.base.json.model.AndroidDevice;
import quabedex.base.json.model.ErrorPage;
import quabedex.base.json.model.PasswordForm;
import quabedex.base.json.model.Progress;
import quabedex.base.json.model.http.ResponseFrame;
import quabedex.base.VarIncSettings;
import quabedex.base.misc.DataUtils;
import quabedex.base.misc.FolderSnapshot;
import quabedex.base.misc.LicenseInformation;
import quabedex.base.misc.MailUtil;
import quabedex.base.tokenizer.CachedSkriptReader;
import quabedex.base.tokenizer.TokenizerException;
import quabedex.html.qview.HtmlSurveyRenderer;
import quabedex.html.qview.QuestionnaireView;
import quabedex.html.server.a.RequestLogger;

/**
 * Der Survey-Server: liest seine Einstellungen aus der Datei, die das init-param
 * <code>configpath</code> nennt, baut die Ressourcen, Handler und Register auf,
 * startet die Hintergrund-Threads und nimmt alle Anfragen des Servlets entgegen.
 */
public final class SurveyServer {

	/** Texte der Ressourcen-Schluessel, liegt neben dieser Klasse */
	private static final String TEXT_RESOURCE = "texts.properties";

	/**
	 * The database and CATI settings are static, so they are shared by all instances; the
	 * constructor of the last server built overwrites them, and the static getters below return
	 * them.
	 */
	private static JDBC_DRIVER driver = JDBC_DRIVER.HSQLDB;
	private static String dbUser = "";
	private static String dbPassword = "";
	private static String catiCustomer;
	private static String catiUser;
	private static String catiPassword;
	/**
	 * Counts failed logins per company/name pair; login() asks it before each password check and
	 * tells it of each failure.
	 */
	private final LoginObserver loginObserver = new LoginObserver();
	private static final String LOGIN_ATTRIBUTE = "login";

	/**
	 * Volatile because shutdown() clears it on one thread while request threads read it through
	 * isAccepting().
	 */
	private volatile boolean accepting = true;
	private boolean licensed = false;
	private String licenseKey = "";

	private String baseDir;
	private String dataRoot;
	private String licenseRoot;
	private String tempDir;
	private String surveyDir;
	private String storageDir;
	private String scriptDir;
	private String resourceDir;
	private String dataPath;
	private String host;
	private String appName;
	private String baseUrl;
	private String installationId;
	private int maxNumBackups;
	private int maxIdleSeconds;
	private Proxy proxy;
	private File adbExecutable;
	private String usageUrl;

	private MessageReporter serverInfo;
	private RessourceAccessImpl fileRessources;
	private DatabaseBackend databaseRessources;
	private DatabaseAccess databaseAccess;
	/**
	 * Holds the questionnaires of running interviews; createCase adds to it, next requests look
	 * views up in it, and removeCaseCookie, stopTimedOutCases and shutdown read or empty it.
	 */
	private final InterviewRegistry interviewRegistry = new InterviewRegistry();
	private final AddressLabellists addressLabellists = new AddressLabellists();
	private final Map<String, Progress> progressMap = new HashMap<String, Progress>();
	/**
	 * Keys of the form survey/caseId currently locked; the set itself is also the monitor that
	 * lockSession waits on and unlockSession notifies.
	 */
	private final Set<String> lockedCases = new HashSet<String>();
	/**
	 * The highest case number handed out per survey since the start, so nextCaseId never repeats
	 * one even before the data size is stored.
	 */
	private final Map<String, Long> lastCaseIds = new HashMap<String, Long>();
	/**
	 * Stays null until startUsageTracking runs; addUsage2 does nothing while it is null.
	 */
	private Company company;

	private RequestLogger requestLogger;
	private CachedSkriptReaders skriptReaders;
	private SurveyRequestHandler requestHandler;
	private SurveyAdminHandler adminHandler;
	private CapiRequestHandler capiHandler;
	private WebCatiRequestHandler webCatiHandler;
	private MailDispatchHandler mailHandler;
	private JSONCreator jsonCreator;
	/**
	 * Threads stopped by shutdown(); startThread adds to it, and shutdown appends the logger,
	 * script reader and label list threads before interrupting.
	 */
	private final List<Thread> threads = new LinkedList<Thread>();

	public SurveyServer(String configpath) {
		// The absolute path makes getParent() below give a folder even when configpath is a bare
		// file name, and that folder is the base for every relative directory setting.
		File configFile = new File(configpath).getAbsoluteFile();
		PropertiesFile config;
		try {
			config = new PropertiesFile(configFile.getPath());
		}
		catch (IOException e) {
			// A missing or unreadable settings file stops construction, since no later step can
			// run without it.
			throw new IllegalStateException("Can't read server settings: " + configpath, e);
		}
		String root = configFile.getParent();
		baseDir = dir(config, root, "basedir", ".");
		dataRoot = dir(config, root, "dataroot", "data");
		licenseRoot = dir(config, root, "licenseroot", "license");
		tempDir = dir(config, root, "tempdir", "temp");
		surveyDir = dir(config, root, "surveydir", "surveys");
		storageDir = dir(config, root, "storagedir", "storage");
		scriptDir = dir(config, root, "scriptdir", "scripts");
		resourceDir = dir(config, root, "resourcedir", "resources");
		// Archive and backup folders are optional: without their keys the fields stay null instead
		// of falling back to a default folder.
		dataPath = config.hasProperty("archivedir") ? dir(config, root, "archivedir", null) : null;
		host = config.hasProperty("backupdir") ? dir(config, root, "backupdir", null) : null;
		// intSetting throws NumberFormatException on a non-numeric value, which ends the
		// constructor.
		maxNumBackups = intSetting(config, "maxbackups", 5);
		maxIdleSeconds = intSetting(config, "maxidleseconds", 3600);
		// The trailing separator matters because getJdbcUrl appends the driver folder name
		// directly to appName.
		appName = dir(config, root, "appdir", "app") + File.separator;
		baseUrl = setting(config, "baseurl", "");
		installationId = setting(config, "installationid", "");
		adbExecutable = new File(setting(config, "adb", "adb"));
		AdbClient.setPort(intSetting(config, "adbport", 38300));
		usageUrl = setting(config, "usageurl", "http://services.example/usage/UsageStats");
		MailUtil.configure(config.getProperty("mailhost"), intSetting(config, "mailport", 465),
				Boolean.parseBoolean(setting(config, "mailssl", "true")), config.getProperty("mailuser"), config.getProperty("mailpassword"),
				config.getProperty("mailfrom"));
		if (config.hasProperty("proxyhost"))
			proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(config.getProperty("proxyhost"), intSetting(config, "proxyport", 8080)));
		// valueOf throws IllegalArgumentException for a driver name that is not a constant of the
		// enum, so a mistyped jdbcdriver stops the server.
		driver = JDBC_DRIVER.valueOf(setting(config, "jdbcdriver", JDBC_DRIVER.HSQLDB.name()));
		dbUser = setting(config, "jdbcuser", "");
		dbPassword = setting(config, "jdbcpassword", "");
		catiCustomer = config.getProperty("caticustomer");
		catiUser = config.getProperty("catiuser");
		catiPassword = config.getProperty("catipassword");
		// The folders are created before any resource object is built, because those objects take
		// the paths; mkdirs leaves existing folders alone.
		for (String d : new String[] { baseDir, dataRoot, licenseRoot, tempDir, surveyDir, storageDir, scriptDir, resourceDir })
			new File(d).mkdirs();

		serverInfo = new HtmlSurveyRenderer(new ConsoleWriter(System.out));
		File lockFile = new File(tempDir, "q.lock");
		// Both resource objects share the same lock file in the temp folder and the same frontend
		// and robot settings; they differ in the database slot passed as null to the second.
		fileRessources = new RessourceAccessImpl(this, dataRoot, setting(config, "frontendserver", baseDir), licenseRoot, tempDir, serverInfo,
				lockFile, dir(config, root, "robotroot", "robot"));
		databaseRessources = new DatabaseBackend(this, dataRoot, setting(config, "frontendserver", baseDir), licenseRoot, null, tempDir,
				serverInfo, lockFile, dir(config, root, "robotroot", "robot"));
		// The text map is built from fileRessources, so it must come after it; showError and other
		// pages read their messages through this static map.
		Ressources.resourceMap = loadTexts(fileRessources);

		try {
			databaseAccess = new DatabaseAccess(this);
		}
		catch (PersistenceException e) {
			fileRessources.logMessage(LOGLEVEL.ERROR, "Translation database not available: " + e.getMessage());
		}
		// Every handler receives this server and reads the resources and settings set above, so
		// the handlers must be created after them.
		requestLogger = new RequestLogger(this);
		skriptReaders = new CachedSkriptReaders(this);
		requestHandler = new SurveyRequestHandler(this);
		adminHandler = new SurveyAdminHandler(this);
		capiHandler = new CapiRequestHandler(this);
		webCatiHandler = new WebCatiRequestHandler(this);
		mailHandler = new MailDispatchHandler(this);
		jsonCreator = new JSONCreator(this);

		// The background threads start last, when every field they could read is set; startThread
		// makes each a daemon so it does not keep the JVM alive.
		startThread(new Thread(new LicenseHandler(this)));
		startThread(new TimeoutThread(this, intSetting(config, "timeoutinterval", 60)));
		startThread(new Thread(new LiveTabsCleaner(this)));
		fileRessources.logMessage(LOGLEVEL.INFO, "Survey server started: " + configFile);
	}

	private static String setting(PropertiesFile config, String key, String def) {
		// An empty value counts as missing, so "key=" in the file gives the default just like an
		// absent key.
		String value = config.getProperty(key);
		return value == null || value.isEmpty() ? def : value;
	}

	private static int intSetting(PropertiesFile config, String key, int def) {
		// The default goes through the same string path, so for example a missing maxbackups gives
		// Integer.parseInt("5") = 5.
		return Integer.parseInt(setting(config, key, String.valueOf(def)));
	}

	/** a directory setting, relative paths are taken from the folder of the settings file */
	private static String dir(PropertiesFile config, String root, String key, String def) {
		// Relative settings are resolved against the settings file's folder and then normalized;
		// with the file in /srv/q, "data" becomes /srv/q/data and "../shared" becomes /srv/shared,
		// while an absolute value is kept as it is.
		File f = new File(setting(config, key, def));
		if (!f.isAbsolute())
			f = new File(root, f.getPath());
		return f.getAbsoluteFile().toPath().normalize().toString();
	}

	/** fills the text resources from the KEY=text resource shipped with the server */
	private static RessourceMap loadTexts(RessourceAccess access) {
		RessourceMap map = new RessourceMap(access);
		Properties texts = new Properties();
		// getResourceAsStream looks for the file next to this class; if it is absent the stream is
		// null and the reader constructor throws NullPointerException, which the catch below turns
		// into a logged error.
		try (Reader in = new InputStreamReader(SurveyServer.class.getResourceAsStream(TEXT_RESOURCE), StandardCharsets.UTF_8)) {
			texts.load(in);
		}
		catch (IOException | NullPointerException e) {
			access.logMessage(LOGLEVEL.ERROR, "Text resources not found: " + TEXT_RESOURCE);
		}
		// putAll runs even after a failure, so the map is then built from empty properties and the
		// server still starts.
		map.putAll(texts);
		return map;
	}

	private void startThread(Thread t) {
		threads.add(t);
		// Daemon threads let the JVM exit without waiting for them; shutdown() interrupts them
		// explicitly.
		t.setDaemon(true);
		t.start();
	}

	// ---------------------------------------------------------------- lifecycle

	public final boolean isAccepting() {
		return accepting;
	}

	public final void shutdown() {
		// Cleared first so isAccepting() reports false while the threads are being stopped.
		accepting = false;
		threads.add(requestLogger.getWorker());
		threads.add(skriptReaders.getThread());
		threads.add(addressLabellists.getLabellistThread());
		// Null entries are skipped, since any of the three getters above may supply no thread.
		for (Thread t : threads)
			if (t != null)
				t.interrupt();
		// Each registered interview is saved after the threads are interrupted, so the timeout
		// thread can no longer remove views while this loop runs.
		for (QuestionnaireView v : interviewRegistry.getInterviews())
			v.save();
	}

	public final RequestLogger getTemplateCache() {
		return requestLogger;
	}

	/** the object that answers the licence and progress requests of the CAPI dispatcher */
	public final SurveyServer getDispatcher() {
		return this;
	}

	public final void handleLicense(HttpServletRequest req, HttpServletResponse res) {
		adminHandler.checkLicense(req, res);
	}

	public final void handleProgress(HttpServletRequest req, HttpServletResponse res) {
		adminHandler.showProgress(req, res);
	}

	// ---------------------------------------------------------------- requests

	/**
	 * hands a request to the handler that owns its action: CAPI, WebCATI (client=webcati),
	 * the mail dispatcher (client=maildispatcher), the interviews, the remote clients
	 * (action=clientrequest) and the admin actions of a logged-in user
	 */
	public final void handleRequest(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException {
		// An unknown or missing action becomes null instead of an exception, but the client checks
		// below still run first, so WebCATI and mail requests need no action parameter.
		SERVLET_ACTION action = parseAction(req.getParameter("action"));
		String client = req.getParameter("client");
		String survey = req.getParameter("survey");
		if ("webcati".equals(client)) {
			webCatiHandler.handleRequest(req, res, sessionLogin(req));
			return;
		}
		if ("maildispatcher".equals(client)) {
			mailHandler.handle(req, res, sessionLogin(req));
			return;
		}
		if (action == null) {
			showError(res, "ERR_BAD_REQUEST");
			return;
		}
		// The CAPI handler gets the first look at every action; when it returns true it has
		// answered the request and nothing else runs.
		if (capiHandler.dispatch(action, req, res))
			return;
		switch (action) {
		case ping:
			res.setContentType("text/plain");
			res.getWriter().print("ok");
			return;
		case postedit:
			// postedit needs an admin or the editdatasets right; when the check passes there is no
			// break, so the case falls through into the interview cases below and is handled like
			// revive.
			LoginID editor = sessionLogin(req);
			if (editor == null || !editor.isAdmin() && !editor.hasRight(USERRIGHT.editdatasets)) {
				showError(res, "ERR_LOGIN_INCORRECT");
				return;
			}
		case startsurvey:
		case next:
		case revive:
			try {
				handleInterview(action, req, res);
			}
			catch (CatiRequestFailedException e) {
				// a failed CATI call: its notice goes to the CATI log, the interview answers the error page
				CatiRequests.logFailure(e);
				res.getWriter().print(e.getErrorHtml());
			}
			return;
		case clientrequest:
			requestHandler.handleRequest(req, res, clientLogin(req));
			return;
		case downloadlivetabs:
			adminHandler.downloadLiveTabs(req, res);
			return;
		default:
			break;
		}
		// Only actions that reached the default branch get here; they always need a session login,
		// made by the name and password parameters or kept from an earlier request.
		LoginID login = sessionLogin(req);
		if (login == null) {
			showError(res, "ERR_LOGIN_INCORRECT");
			return;
		}
		USERRIGHT right = requiredRight(action);
		// For actions with a required right only hasRight decides; for the others a non-admin may
		// run only edituser, the one action isAdminAction excludes.
		if (right == null ? !login.isAdmin() && isAdminAction(action) : !login.hasRight(right)) {
			showError(res, "ERR_LOGIN_INCORRECT");
			return;
		}
		handleAdminAction(action, req, res, login, survey);
	}

	/**
	 * takes the file upload of a remote client (the multipart form of FileUploadRequest) and hands
	 * the file to the import of its type; answers exactly "valid" on success
	 * @return false if the request is not such an upload
	 */
	public final boolean handleUpload(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException {
		// Requests without a known transfer type return false, so the caller can go on with its
		// normal request handling.
		FileTransferType type = FileTransferType.fromValue(req.getParameter(FileTransferType.getUrlParam()));
		if (type == FileTransferType.UNKNOWN)
			return false;
		res.setContentType("text/plain");
		String survey = req.getParameter("surveyname");
		String fileName = req.getParameter("filename");
		LoginID login = clientLogin(req);
		Part part = req.getPart("file");
		// Only CAPI data files may arrive without a client login; every type needs a file part and
		// a survey name, and a failure here still counts as handled.
		if (login == null && type != FileTransferType.CAPI_DATAFILE || part == null || survey == null) {
			res.getWriter().print("invalid");
			return true;
		}
		boolean success;
		try (InputStream in = part.getInputStream()) {
			switch (type) {
			case CAPI_DATAFILE:
				// Data files and survey archives are first copied to a temp file, because the
				// import methods take a File, while column maps, media and other uploads read the
				// part stream directly.
				success = fileRessources.importFile(req.getParameter("respid"), survey, req.getParameter("lfd"), saveUpload(in, fileName));
				break;
			case SURVEYZIP:
				// login is not null here, since only CAPI data files pass the check above without
				// a login; lacking editsurvey skips the import and answers invalid.
				success = login.hasRight(USERRIGHT.editsurvey)
						&& fileRessources.finishProgressWith(null, saveUpload(in, fileName), survey, req.getParameter("backup") != null);
				break;
			case COLMAP:
				success = fileRessources.saveStream(survey, in);
				break;
			case MEDIAFILE:
				// The size is passed in kilobytes, rounded up by one: a 3000-byte part gives (3000
				// >> 10) + 1 = 2 + 1 = 3.
				success = fileRessources.importMedia(in, survey, req.getParameter("respid"), req.getParameter("lfd"), fileName,
						(int) (part.getSize() >> 10) + 1);
				break;
			default:
				success = fileRessources.uploadFile(survey, in, fileName);
				break;
			}
		}
		res.getWriter().print(success ? "valid" : "invalid");
		return true;
	}

	/** keeps an uploaded file in the temp folder */
	private File saveUpload(InputStream in, String fileName) throws IOException {
		// getName keeps only the last path element of the client's file name, so a name such as
		// dir/a.csv gives a suffix _a.csv and the file stays inside the temp folder.
		File target = File.createTempFile("upload", "_" + new File(fileName).getName(), new File(tempDir));
		// createTempFile has already made an empty file of that name, so the copy must replace it.
		Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		return target;
	}

	private static SERVLET_ACTION parseAction(String action) {
		try {
			// Lower-casing makes "StartSurvey" and "startsurvey" the same action; a null parameter
			// throws NullPointerException and an unknown name IllegalArgumentException, both
			// mapped to null.
			return SERVLET_ACTION.valueOf(action.toLowerCase());
		}
		catch (NullPointerException | IllegalArgumentException e) {
			return null;
		}
	}

	private static void showError(HttpServletResponse res, String key) {
		ErrorPage page = new ErrorPage();
		// The key is looked up in the text map loaded at start, so the page shows the configured
		// message, not the key itself.
		page.addLog(Ressources.resourceMap.getText(key));
		SurveyAdminHandler.writeJson(res, page);
	}

	/** the login of the session; a request with company, name and password logs in first */
	private LoginID sessionLogin(HttpServletRequest req) {
		HttpSession session = req.getSession();
		String name = req.getParameter("name");
		String password = req.getParameter("password");
		// When both credentials are sent they replace the session's login: a failed attempt
		// removes the stored login, so a wrong password also logs the session out.
		if (name != null && password != null) {
			LoginID login = login(req.getParameter("company"), name, password, fileRessources);
			if (login == null)
				session.removeAttribute(LOGIN_ATTRIBUTE);
			else
				session.setAttribute(LOGIN_ATTRIBUTE, login);
		}
		return (LoginID) session.getAttribute(LOGIN_ATTRIBUTE);
	}

	/** remote clients log in with each request, by API key or by company, client name and password */
	private LoginID clientLogin(HttpServletRequest req) {
		String apiKey = req.getParameter("apiAccessKey");
		// An API key takes precedence over name and password; the client login is never stored in
		// the session, so each remote request must carry its credentials.
		if (apiKey != null)
			return fileRessources.findLoginId(apiKey);
		String name = req.getParameter("clientname");
		String password = req.getParameter("clientpass");
		if (name == null || password == null)
			return null;
		return login(req.getParameter("company"), name, password, fileRessources);
	}

	/** the right an admin action needs; null for the actions of any login or of administrators only */
	private static USERRIGHT requiredRight(SERVLET_ACTION action) {
		// Actions grouped here need the named right; any action not listed returns null and is
		// then judged by isAdminAction in handleRequest.
		switch (action) {
		case editcase: case savevariable: case editdata: case editdeleteddata: case deletecase: case deletecases: case recovercase:
			return USERRIGHT.editdatasets;
		case exportdata: case exportdatawithoptions: case exportgtctables: case exportquota: case startlivetabs: case buildreport:
			return USERRIGHT.exportdata;
		case addlanguage: case showtranslation: case showtranslationmain: case savetranslations: case importtranslation:
		case exporttranslation: case deletetranslation: case exportdefinitions: case createtranslationfile:
		case savelanguageswitches: case settranslators:
			return USERRIGHT.translate;
		case showreporting: case showreportingsetup: case showsurveylog: case showsurveyversion: case savefeedback:
			return USERRIGHT.viewreporting;
		case editsurvey: case editcolmap: case downloadcolmap: case rebuildcolmap: case uploadcolmap: case editvarinc:
		case downloadvarinc: case savevarincsettings: case editnativelang: case downloadnativelang: case exportnativelang:
		case savereportingconfig: case savereportinguserfilter: case printquestionnaire: case showhtmlframe: case uploadpreloads:
		case changequota: case showinfomail: case sendinfomail: case assigninterviewer: case showuserassign: case showstartinterview:
		case getrespidframe: case uploadtabfiles: case changerespid: case clearid: case downloadmultis: case downloadsingles:
		case generateids: case idspagedatatable: case removerespid: case showid: case uploadids: case validateids:
			return USERRIGHT.editsurvey;
		default:
			return null;
		}
	}

	/** every admin action but the own user page is for administrators, unless it needs a right */
	private static boolean isAdminAction(SERVLET_ACTION action) {
		return action != SERVLET_ACTION.edituser;
	}

	private void handleAdminAction(SERVLET_ACTION action, HttpServletRequest req, HttpServletResponse res, LoginID login, String survey)
			throws IOException, ServletException {
		SurveyAdminHandler h = adminHandler;
		switch (action) {
		// The id-list actions all go to one dispatcher in the admin handler, which takes the
		// action itself to choose its work.
		case changerespid: case clearid: case downloadmultis: case downloadsingles: case generateids: case idspagedatatable:
		case removerespid: case showid: case uploadids: case uploadpreloads: case validateids:
			h.dispatchIdsAction(action, req, res, survey, login); break;
		case addlanguage: h.addLanguage(req, res, survey, login); break;
		case resetdevice: h.resetDevice(res); break;
		case checkdeviceowner: h.checkDeviceOwner(res); break;
		case setdeviceoption: h.setDeviceOption(res, flag(req, "on")); break;
		case cleardeviceoption: h.clearDeviceOption(res, flag(req, "on")); break;
		case resetdevicestate: h.resetDeviceState(res); break;
		case pausedevice: h.pauseDevice(res); break;
		case startdevice: h.startDevice(res); break;
		case stopdevice: h.stopDevice(res); break;
		case restartdevice: h.restartDevice(res); break;
		case changequota: h.changeQuota(req, res, login, survey); break;
		case deletecase: h.deleteCase(req, res, login, survey); break;
		case deletecases: h.deleteCases(req, res, login, survey); break;
		case recovercase: h.recoverCase(req, res, login, survey); break;
		case showtranslation: h.showTranslation(req, res, survey); break;
		case exportquota: h.exportQuota(res, survey); break;
		case editcase: h.editCase(req, res, login, survey); break;
		case editdeleteddata: h.editDeletedData(res, survey); break;
		case editdata: h.editData(res, survey); break;
		case exportgtctables: h.exportGtcTables(req, res, login, survey, parameterList(req, "tabfiles")); break;
		// uploadtabfiles goes to uploadPreloads, while the action named uploadpreloads is part of
		// the id-list group above.
		case uploadtabfiles: h.uploadPreloads(req, res, survey); break;
		case startlivetabs: h.startLiveTabs(req, res, login, survey); break;
		case importsurvey: h.importSurvey(req, res, login); break;
		case editcolmap: h.editColmap(res, survey, false); break;
		case downloadcolmap: h.editColmap(res, survey, true); break;
		case rebuildcolmap: h.rebuildColmap(req, res, survey); break;
		case uploadcolmap: h.uploadColmap(req, res, survey); break;
		case savereportinguserfilter: h.saveReportingUserFilter(req, res, survey); break;
		case savereportingconfig: h.saveReportingConfig(req, res, survey); break;
		case savefeedback: h.saveFeedback(req, res, survey); break;
		case showreporting: h.showReporting(res, survey); break;
		case showreportingsetup: h.showReportingSetup(res, survey, null, false); break;
		case editsurvey: h.editSurvey(res, login, survey, null); break;
		case exportnativelang: h.exportNativeLang(res, login, survey); break;
		case editnativelang: h.editNativeLang(res, login, survey, false); break;
		case downloadnativelang: h.editNativeLang(res, login, survey, true); break;
		case createtranslationfile: h.createTranslationFile(req, res, login, survey); break;
		case editvarinc: h.editVarInc(res, survey, false); break;
		case downloadvarinc: h.editVarInc(res, survey, true); break;
		case savevarincsettings: h.saveVarIncSettings(req, res, survey); break;
		case edituser: SurveyAdminHandler.editUser(res, login, null); break;
		case exportdata: h.exportData(req, res, login, survey, flag(req, "collapse"), flag(req, "filedata")); break;
		case exportdatawithoptions:
			h.exportDataWithOptions(req, res, login, survey, flag(req, "dofiles"), flag(req, "filedata"), flag(req, "doops"), flag(req, "dologs"));
			break;
		case printquestionnaire: h.printQuestionnaire(req, res, survey); break;
		case getrespidframe: h.getRespidFrame(req, res, survey); break;
		case showhtmlframe: h.showHtmlFrame(req, res, survey); break;
		case exporttranslation: h.exportTranslation(req, res, survey, login); break;
		case deletetranslation: h.deleteTranslation(req, res, survey, login); break;
		case importtranslation: h.importTranslation(req, res, survey, login); break;
		case exportdefinitions: h.exportDefinitions(req, res, survey, login); break;
		case showserverstatus: h.showServerStatus(res, login); break;
		case showserverinfo: h.showServerInfo(res); break;
		case showserverstatusdata: h.showServerStatusData(res, login); break;
		case newsurvey: h.newSurvey(req, res, login, flag(req, "upload")); break;
		case showserverlog: h.showServerLog(res); break;
		case showsurveylog: h.showSurveyLog(res, survey); break;
		case showsurveyversion: h.showSurveyVersion(res, survey); break;
		case savetranslations: h.saveTranslations(req, res, survey); break;
		case savevariable: h.saveVariable(req, res, login, survey); break;
		case savelanguageswitches: h.saveLanguageSwitches(req, res, survey, login); break;
		case settranslators: h.setTranslators(req, res, survey, login); break;
		case showinfomail: h.showInfomail(req, res, survey, false); break;
		case sendinfomail: h.showInfomail(req, res, survey, true); break;
		case showstartinterview: h.showStartInterview(res, survey); break;
		case showtranslationmain: h.showTranslationMain(res, survey, login); break;
		case assigninterviewer: h.assignInterviewer(req, res, login, survey); break;
		case showuserassign: h.showUserAssign(res, survey); break;
		case buildreport:
			// A null report is sent as an empty body, still marked as JSON.
			LineBuffer report = jsonCreator.buildReport(survey, req.getParameter("ptype"), req.getParameter("filename"),
					req.getParameter("filter"), req.getParameter("variables"), req.getParameter("order"), login);
			res.setContentType("application/json; charset=UTF-8");
			SurveyAdminHandler.writeText(res, report == null ? "" : report.toString());
			break;
		case downloadlog: requestLogger.downloadLog(res); break;
		// Reached for actions that passed the rights check but have no branch here, such as ping
		// or next, which handleRequest normally answers earlier.
		default: showError(res, "ERR_BAD_REQUEST"); break;
		}
	}

	private static boolean flag(HttpServletRequest req, String name) {
		String value = req.getParameter(name);
		// "true" and "on" match in any case, "1" only exactly; a missing parameter or any other
		// value gives false.
		return value != null && (value.equalsIgnoreCase("true") || value.equals("1") || value.equalsIgnoreCase("on"));
	}

	private static List<String> parameterList(HttpServletRequest req, String name) {
		List<String> list = new LinkedList<String>();
		// getParameterValues returns null when the parameter is absent, which gives an empty list
		// instead.
		String[] values = req.getParameterValues(name);
		if (values != null)
			for (String v : values)
				list.add(v);
		return list;
	}

	// ---------------------------------------------------------------- interview pages

	/**
	 * the interview pages: startsurvey opens a new case and shows its first screen, next takes the
	 * answers and buttons of a screen, revive reopens a finished case at its last screen, postedit
	 * shows a stored case again for editing
	 */
	private void handleInterview(SERVLET_ACTION action, HttpServletRequest req, HttpServletResponse res) throws IOException {
		String survey = req.getParameter("survey");
		RequestParams params = new RequestParams(req);
		// The content type is set before the checks, so it applies to the error pages written
		// below as well as to the rendered screens.
		res.setContentType("text/html; charset=UTF-8");
		PrintWriter writer = res.getWriter();
		if (survey == null || !fileRessources.existsSurvey(survey)) {
			showError(res, "ERR_SURVEY_UNKNOWN");
			return;
		}
		QuestionnaireView view;
		switch (action) {
		case startsurvey:
			String respId = req.getParameter("respid");
			String password = req.getParameter("password");
			// A respondent id with a stored detail entry needs a matching password; without an id
			// or with an empty entry the case is admitted directly.
			String storedPassword = respId == null ? null : fileRessources.getIdDetail(survey, respId);
			boolean admitted = DataUtils.isAnyEmpty(storedPassword) || fileRessources.hasIdEntry(survey, respId, password);
			// A case number is taken even when the password check fails, and the view is
			// registered as running only when the respondent is admitted.
			view = createCase(req, survey, respId, nextCaseId(survey), req.getSession().getId(), null, null, false, admitted);
			if (view.getScript() == null) {
				showError(res, "ERR_READ_FILE");
			}
			else if (!admitted) {
				SurveyAdminHandler.writeJson(res,
						new PasswordForm(view.getScript(), password == null ? null : SURVEYSTARTRESULT.badpassword, new DataEntityMap(params)));
			}
			else
				view.render(writer, null, databaseAccess, params, true);
			return;
		case next:
			// The view is looked up by survey, case number and session id, so a next request from
			// another session finds no view and gets ERR_STOP_CASE.
			view = interviewRegistry.findInterview(survey, req.getParameter("lfd"), req.getSession().getId());
			if (view == null) {
				showError(res, "ERR_STOP_CASE");
				return;
			}
			String language = req.getParameter("language");
			if (req.getParameter("qcancel") != null) {
				// the cancel button breaks the interview off, with the reason of the cancel menu as finish code
				String reason = req.getParameter("cancelmenu");
				// The cancel menu value is parsed as a number; a non-numeric value throws
				// NumberFormatException out of this method.
				if (reason != null)
					view.getScript().setFinishedValue(Double.parseDouble(reason));
				view.render(false, null, true, true, true, false, writer);
			}
			else if (language != null)
				view.changeLanguage(language, writer);
			else
				view.renderPage(writer, new DataEntityMap(params), databaseAccess, params);
			return;
		default:
			// For revive the case number arrives in the form produced by transformLfd and is
			// turned back by applying it again; postedit sends the plain case number.
			String caseId = action == SERVLET_ACTION.revive ? transformLfd(req.getParameter("lfd"), survey) : req.getParameter("lfd");
			SurveyInfo info = caseId == null ? null : getAccessForSurvey(survey).getDataFile(survey, caseId);
			if (info == null) {
				showError(res, "ERR_DELETE_CASE");
				return;
			}
			// The restored case is registered under the current session, replacing any earlier
			// view of the same case through createCase.
			view = createCase(req, survey, info.getRespId(), caseId, req.getSession().getId(), null, info.getWhitelist(), false, true);
			try {
				view.restore(info, null);
			}
			catch (TokenizerException e) {
				showError(res, "ERR_READ_FILE");
				return;
			}
			// revive opens at the atscreen parameter, postedit at qname; both are logged and
			// handed to the script before the current screen is rendered.
			String screen = action == SERVLET_ACTION.revive ? req.getParameter("atscreen") : req.getParameter("qname");
			view.log(screen);
			view.getScript().setSurveyName(screen); // the pending jump links the blocks on the way to the screen
			view.renderCurrent(writer, databaseAccess, params);
			return;
		}
	}

	/** the next case number of a survey: above the stored cases and the ones handed out since the start */
	private synchronized String nextCaseId(String survey) {
		// getLfd currently returns 0, so the maximum is taken from the stored data size and the
		// numbers handed out: with 41 stored cases and 43 handed out, last is 43, the case gets
		// "44", and both counters move to 44. The method is synchronized so two starts never get
		// the same number.
		long last = Math.max(Math.max(getLfd(), fileRessources.getDataSize(survey)), lastCaseIds.getOrDefault(survey, 0L));
		lastCaseIds.put(survey, last + 1);
		fileRessources.setDataSize(survey, last + 1);
		return String.valueOf(last + 1);
	}

	// ---------------------------------------------------------------- resources

	public final RessourceAccess getFileRessources() {
		return fileRessources;
	}

	public final RessourceAccess getDatabaseRessources() {
		return databaseRessources;
	}

	/** the resources that hold a survey's data: the database on servlet builds, else the files */
	public final RessourceAccess getAccessForSurvey(String survey) {
		// The survey argument does not affect the choice; only the build type picks the database
		// or the files.
		return BuildConfig.isServletBuild() ? databaseRessources : fileRessources;
	}

	public final DatabaseAccess getDatabaseAccess() {
		return databaseAccess;
	}

	public final MessageReporter getServerInfo() {
		return serverInfo;
	}

	public final AddressLabellists getAddressLabellists() {
		return addressLabellists;
	}

	/** the CAPI handler, which uploads finished cases to the data server */
	public final CapiRequestHandler getCapiService() {
		return capiHandler;
	}

	public final InterviewRegistry getInterviewRegistry() {
		return interviewRegistry;
	}

	// ---------------------------------------------------------------- settings

	public final String getBaseDir() {
		return baseDir;
	}

	public final String getResourceDir() {
		return resourceDir;
	}

	public final String getStorageDir() {
		return storageDir;
	}

	public final String getScriptDir() {
		return scriptDir;
	}

	public final String getDataRoot() {
		return dataRoot;
	}

	public final String getSurveyDir() {
		return surveyDir;
	}

	public final String getTempDir() {
		return tempDir;
	}

	public final String getDataPath() {
		return dataPath;
	}

	public final String getHost() {
		return host;
	}

	public final int getMaxNumBackups() {
		return maxNumBackups;
	}

	public final int getMaxIdleSeconds() {
		return maxIdleSeconds;
	}

	public final String getSurveyId() {
		return installationId;
	}

	public final String getBaseUrl() {
		return baseUrl;
	}

	public final Proxy getProxy() {
		return proxy;
	}

	/** the adb executable that talks to the Android device */
	public final File getLicenseFile() {
		return adbExecutable;
	}

	public final String getAppName() {
		return appName;
	}

	public final String getJdbcUrl(String db) {
		// PostgreSQL URLs name only the database; file-based drivers place it in a folder named
		// after the lower-cased driver inside appName, for example base URL + /srv/q/app/ +
		// hsqldb/ + db.
		if (driver == JDBC_DRIVER.PostgreSQL)
			return driver.getBaseURL() + db;
		return driver.getBaseURL() + appName + driver.name().toLowerCase() + File.separator + db;
	}

	public static JDBC_DRIVER getDriver() {
		return driver;
	}

	public static JDBC_DRIVER getDefaultDriver() {
		return driver;
	}

	public static String getDbUser() {
		return dbUser;
	}

	public static String getDbPassword() {
		return dbPassword;
	}

	public static String getCatiCustomer() {
		return catiCustomer;
	}

	public static String getCatiUser() {
		return catiUser;
	}

	public static String getCatiPassword() {
		return catiPassword;
	}

	// ---------------------------------------------------------------- logging and usage

	public final void addStatusLog(String survey, String caseId, String respId) {
		getAccessForSurvey(survey).logDetail(LOGLEVEL.INFO, survey, String.format("Interview active [%s/%s]", caseId, respId));
		// The log line goes to the survey's data resources, while the status entry is always
		// written through the file resources.
		fileRessources.putEntry(survey, new ScriptCommand2(respId, caseId, 3, 0, null));
	}

	public final void markFinished(String survey, String caseId, String respId, int duration, String page) {
		getAccessForSurvey(survey).logDetail(LOGLEVEL.INFO, survey,
				String.format("Interview finished [%s/%s] at %s after %d s", caseId, respId, page, duration));
		fileRessources.putEntry(survey, new ScriptCommand2(respId, caseId, 4, duration, page));
	}

	public final void markCancelled(String survey, String caseId, String respId, int duration, String page) {
		getAccessForSurvey(survey).logDetail(LOGLEVEL.INFO, survey,
				String.format("Interview cancelled [%s/%s] at %s after %d s", caseId, respId, page, duration));
		fileRessources.putEntry(survey, new ScriptCommand2(respId, caseId, 2, duration, page));
	}

	public final void insertIdRecord(String survey, String caseId, String respId) {
		getAccessForSurvey(survey).logDetail(LOGLEVEL.INFO, survey, String.format("Id record added [%s/%s]", caseId, respId));
	}

	public final void updateIdRecord(String survey, String caseId, String respId) {
		getAccessForSurvey(survey).logDetail(LOGLEVEL.INFO, survey, String.format("Id record updated [%s/%s]", caseId, respId));
	}

	/** counts a finished or cancelled interview for the usage statistics (only once usage tracking runs) */
	public final synchronized void addUsage2(String pageKey, String survey, String caseId, double duration, boolean completed) {
		if (company == null)
			return;
		// The case id is mixed from a fixed hash and the case number's hash, so the same case
		// number always gives the same id.
		QCase qcase = new QCase(new QCase(0).hashCode() ^ caseId.hashCode());
		qcase.setCompleted(completed);
		// The duration is rounded to whole units, for example 12.5 becomes 13.
		qcase.setDuration(Math.round(duration));
		qcase.setDate(new java.util.Date()); // the case's time: Company.addCase compares it with the survey's
		company.addCase(new QServer(pageKey), new Survey(survey), qcase);
	}

	public final void printMessage(String msg, PrintWriter writer, Ressources.PAGE page, Ressources.MSG_TYPE type) {
		// The CSS class is the lower-cased message type name; only admin-template pages get a
		// complete HTML document around the div.
		String css = type.name().toLowerCase();
		if (page == Ressources.PAGE.ADMINTEMPL)
			writer.println("<html><head><title>" + type.name() + "</title></head><body>");
		writer.println("<div class=\"" + css + "\">" + msg + "</div>");
		if (page == Ressources.PAGE.ADMINTEMPL)
			writer.println("</body></html>");
		// Flushed so the message reaches the client even if the caller writes nothing more.
		writer.flush();
	}

	/** writes the state of the Android device, with an error message if one is given */
	public final void writeAndroidDevice(PrintWriter writer, String info) {
		AdbClient client = AdbClient.create(adbExecutable);
		AndroidDevice device;
		if (client == null) {
			// Without a client the frame still carries a device object, flagged with noDevice, so
			// the page can show that no device is connected.
			device = new AndroidDevice();
			device.noDevice = true;
		}
		else
			device = client.getDeviceInfo();
		// A non-empty info text becomes the frame's message; in both cases the device is set as
		// the frame's data.
		ResponseFrame frame = DataUtils.isAnyEmpty(info) ? new ResponseFrame(device) : new ResponseFrame(info);
		frame.setData(device);
		SurveyAdminHandler.writeToWriter(writer, frame);
	}

	// ---------------------------------------------------------------- progress

	public final synchronized Progress getProgress(String uuid) {
		// The progress methods are synchronized because uploads and status requests from different
		// threads share one map.
		return progressMap.get(uuid);
	}

	public final synchronized void addProgress(Progress progress) {
		progressMap.put(progress.getId(), progress);
	}

	public final synchronized void removeProgress(Progress progress) {
		// A null progress is ignored, so callers may remove unconditionally.
		if (progress != null)
			progressMap.remove(progress.getId());
	}

	// ---------------------------------------------------------------- licence

	public final boolean isLicensed() {
		return licensed;
	}

	public final void setLicensed(boolean licensed) {
		this.licensed = licensed;
	}

	/**
	 * registers the licence key with the licensing server; the licensing server can't be
	 * reached from this installation, so registration is refused and the server stays in demo mode
	 */
	public final boolean registerLicense(String key) {
		// The key is kept even when the registration fails, so getLicenseKey returns the last key
		// tried.
		licenseKey = key;
		LicenseInformation info = fileRessources.getLicenseInfo();
		RequestBody body = new RequestBody();
		body.setLtype(1);
		body.setKey(key);
		// The request identifies this machine by its system UUID and hardware fingerprint from the
		// file resources' licence info, together with the release text.
		body.setIdentifier(info.systemUUID);
		body.setHddserial(info.oshiFingerprint);
		body.setSoftwareversion(Ressources.releaseInfo());
		return LicenseServer.register(body);
	}

	public final String getLicenseKey() {
		return licenseKey;
	}

	public final String getLicensee() {
		return "";
	}

	public final String getLicenseOwner() {
		return "";
	}

	public final String getLicenseExpiry() {
		return "";
	}

	public final long getTimeRemaining() {
		return 0;
	}

	/** the remaining licence time (milliseconds) in days */
	public static String formatTimeRemaining(long millis) {
		// Days are truncated, not rounded: 129600000 ms (1.5 days) gives "1 d".
		return String.format("%d d", TimeUnit.MILLISECONDS.toDays(millis));
	}

	public final long getLfd() {
		return 0;
	}

	public final synchronized void startUsageTracking() {
		// Synchronized and guarded so only the first call creates the company and its sender;
		// later calls return at once.
		if (company != null)
			return;
		company = new Company(getLicensee());
		UsageSender sender = new UsageSender(this, company, fileRessources, usageUrl);
		// Through startThread the sender becomes a daemon and is interrupted by shutdown like the
		// other threads.
		startThread(sender);
	}

	// ---------------------------------------------------------------- interviews

	/** a questionnaire of the survey that is not registered as a running interview */
	public final QuestionnaireView createView(HttpServletRequest req, String survey, String[] defines, String whitelist, boolean login) {
		return createCase(req, survey, null, null, null, defines, whitelist, login, false);
	}

	/**
	 * creates the questionnaire of a case
	 * @param register true to register it as a running interview
	 */
	public final QuestionnaireView createCase(HttpServletRequest req, String survey, String respId, String caseId, String sessionId,
			String[] defines, String whitelist, boolean login, boolean register) {
		// A null request is allowed: parameters, language and server name are then all null.
		RequestParams params = req == null ? null : new RequestParams(req);
		String lang = req == null ? null : req.getParameter("language");
		QuestionnaireView view = new QuestionnaireView(params, this, req == null ? null : req.getServerName(), survey, respId, caseId, null, defines, lang, login);
		// The session id is only set when the script could be read; a view without a script is
		// returned unregistered and callers check getScript() for null.
		if (view.getScript() != null && sessionId != null)
			view.getScript().setSessionId(sessionId);
		// The earlier view is searched with a null session id, which differs from the lookup in
		// next requests; removing it makes later requests for this case reach the new view.
		QuestionnaireView earlier = register ? interviewRegistry.findInterview(survey, caseId, null) : null;
		if (earlier != null) // a case reopened again: its next requests go to the new view
			interviewRegistry.removeInterview(earlier);
		if (register && view.getScript() != null)
			interviewRegistry.addInterview(view, sessionId);
		return view;
	}

	/** writes the variable definitions (var.inc) of a survey */
	public final boolean saveCase(HttpServletRequest req, String survey, VarIncSettings settings) {
		// The variable texts are built from a fresh unregistered view before the settings are
		// stored; the result of the login attribute check is what the caller gets.
		LineBuffer content = createView(req, survey, null, null, false).createTexts(settings);
		fileRessources.saveVarIncSettings(survey, settings);
		return fileRessources.checkLoginAttributes(content, survey, new HashMap<String, String>());
	}

	/** the texts of a survey's questionnaire as a language resource file */
	public final LineBuffer createLanguageFile(HttpServletRequest req, String survey, boolean cellImages) {
		return createView(req, survey, null, null, false).getScreenText(cellImages);
	}

	/** the compiled statements of a survey's script, read once and then taken from the cache */
	public final TokenProvider openSkriptReader(String survey, String[] args) {
		// Readers are cached per survey and argument list; on a miss the folder snapshot is taken
		// before the script is read.
		CachedSkriptReader reader = skriptReaders.findReader(survey, args);
		if (reader == null) {
			FolderSnapshot files = fileRessources.snapshotFolder(survey);
			TokenProvider source = fileRessources.existsSurvey(survey) ? fileRessources.openSession(survey, serverInfo) : null;
			if (source == null)
				return null;
			try {
				reader = new CachedSkriptReader(survey, args, files, source);
			}
			catch (IOException | TokenizerException e) {
				fileRessources.logDetail(LOGLEVEL.ERROR, survey, "Couldn't read skript: " + e.getMessage());
				return null;
			}
			skriptReaders.addReader(reader);
		}
		// touch() is called on cached and new readers alike, and its result is the provider handed
		// out.
		return reader.touch();
	}

	/** drops a finished or stopped interview */
	public final void removeCaseCookie(QuestionnaireView view) {
		interviewRegistry.removeInterview(view);
	}

	public final void stopTimedOutCases() {
		// Views idle longer than maxIdleSeconds are removed from the registry first and then
		// completed, so no next request can reach them while they finish.
		for (QuestionnaireView v : interviewRegistry.removeIdleInterviews(maxIdleSeconds))
			v.completePage();
	}

	public final void lockSession(String survey, String caseId) throws InterruptedException {
		// Every lockSession must be followed by unlockSession for the same survey and case, or
		// later callers of that case wait forever.
		String key = survey + "/" + caseId;
		synchronized (lockedCases) {
			// The loop checks again after each wake-up, because notifyAll wakes every waiter and
			// another thread may take the key first.
			while (lockedCases.contains(key))
				lockedCases.wait();
			lockedCases.add(key);
		}
	}

	public final void unlockSession(String survey, String caseId) {
		synchronized (lockedCases) {
			lockedCases.remove(survey + "/" + caseId);
			// notifyAll instead of notify, since waiters for different cases share this monitor
			// and a single wake-up could reach the wrong one.
			lockedCases.notifyAll();
		}
	}

	// ---------------------------------------------------------------- http helpers

	public static boolean isMultipartRequest(HttpServletRequest req) {
		String type = req.getContentType();
		// Compared in lower case so "Multipart/form-data" also counts.
		return type != null && type.toLowerCase().startsWith("multipart/");
	}

	/** the file parts of a multipart request; none if it can't be read */
	public static List<Part> getUploadParts(HttpServletRequest req) {
		List<Part> files = new LinkedList<Part>();
		// Only parts with a file name count as uploads; plain form fields of the same request are
		// skipped.
		try {
			for (Part p : req.getParts())
				if (getUploadFileName(p) != null)
					files.add(p);
		}
		catch (IOException | ServletException | IllegalStateException e) {
			e.printStackTrace();
		}
		return files;
	}

	public static Part getUploadPart(HttpServletRequest req) {
		List<Part> files = getUploadParts(req);
		return files.isEmpty() ? null : files.get(0);
	}

	public static String getUploadFileName(Part part) {
		String header = part.getHeader("content-disposition");
		if (header == null)
			return null;
		for (String line : header.split(";")) {
			if (line.trim().startsWith("filename")) {
				// For the header form-data; name="file"; filename="C:\dir\a.csv" the part after
				// '=' loses its quotes, and the cut after the last slash or backslash gives a.csv.
				String name = line.substring(line.indexOf('=') + 1).trim().replace("\"", "");
				return name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
			}
		}
		return null;
	}

	public static void sendFileAttachment(HttpServletResponse res, File file, String name) throws IOException {
		res.setContentType("application/octet-stream");
		res.setHeader("Content-Disposition", "attachment; filename=\"" + name + "\"");
		// The length is set from the file before streaming so the client knows the size of the
		// attachment.
		res.setContentLength((int) file.length());
		// Both streams are closed after the copy, so nothing more can be written to the response
		// afterwards.
		try (InputStream in = new FileInputStream(file); OutputStream out = res.getOutputStream()) {
			in.transferTo(out);
		}
	}

	/**
	 * checks a login
	 * @return the login or null if it fails or too many attempts failed
	 */
	public LoginID login(String company, String name, String password, RessourceAccess access) {
		// Attempts are tracked per company/name pair; a null company becomes the text "null" in
		// the key.
		String user = company + "/" + name;
		// A blocked user gets null without the password being checked against the backend.
		if (loginObserver.isBlocked(user, password))
			return null;
		LoginID id = access.createBackupLogin(company, name, password);
		// Only failed attempts are recorded; a successful login leaves the observer untouched.
		if (id == null)
			loginObserver.recordAttempt(user, password);
		return id;
	}

	/**
	 * turns the case number of a finished interview into the value of the revive form;
	 * applied twice it gives the case number back
	 */
	public static String transformLfd(String lfd, String survey) {
		if (lfd == null)
			return null;
		// The key is the survey name's hash mod 10, 0 for no survey; floorMod keeps it in 0 to 9
		// for negative hashes.
		int key = survey == null ? 0 : Math.floorMod(survey.hashCode(), 10);
		StringBuilder sb = new StringBuilder();
		for (char c : lfd.toCharArray())
			sb.append(Character.isDigit(c) ? (char) ('0' + Math.floorMod(key - (c - '0'), 10)) : c);
		return sb.toString();
	}
}
