/*
 * Provides file-based storage for surveys, mostly by forwarding each interface call to one of the
 * stores and managers that the constructor builds on the data, license, temp and robot folders.
 * The methods with their own logic build paths below dataRoot through joinPath, read small text
 * files, zip or unzip survey folders, move uploaded files into place, delete or import single
 * cases, and incrementally rebuild the complete and break data files. Case removal and CAPI import
 * call back into the SurveyServer for the interview registry, id records, database resources and
 * the per-survey RessourceAccess. fileLock serializes data file refreshes, and monitor serializes
 * file loading in readLines.
 */
package quabedex.base;

import de.jalvivan.capi.CapiRequestHandler;
import de.jalvivan.q.capi.model.CapiSettings;
import de.jalvivan.q.capi.model.UploadEntry;
import de.jalvivan.q.usage.model.Company;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.ZipOutputStream;

import quabedex.base.filter.AcceptAllFilter;
import quabedex.base.enums.CAPI_INTERVIEW_MODE;
import quabedex.base.enums.COUNT_DIRECTION;
import quabedex.base.enums.GTC_RESULT;
import quabedex.base.enums.IDSTATE;
import quabedex.base.enums.LOGLEVEL;
import quabedex.base.enums.MEDIA_TYPE;
import quabedex.base.enums.MIXEDMODE;
import quabedex.base.enums.SYSVARS;
import quabedex.base.json.export.ElementList;
import quabedex.base.json.model.CatiSettings;
import quabedex.base.json.model.DataTablesRequest;
import quabedex.base.json.model.DatafileDescriptor;
import quabedex.base.json.model.DeleteCasesPage;
import quabedex.base.json.model.Feedback;
import quabedex.base.json.model.IDEntry;
import quabedex.base.json.model.Language;
import quabedex.base.json.model.LogRequest;
import quabedex.base.json.model.Progress;
import quabedex.base.json.model.ReportingConfig;
import quabedex.base.json.model.ReportingUserFilter;
import quabedex.base.json.model.SurveyOrder;
import quabedex.base.json.model.SurveySettings;
import quabedex.base.log.LogEntry;
import quabedex.base.log.ServerLogEntry;
import quabedex.base.log.SurveyLogEntry;
import quabedex.base.misc.DataUtils;
import quabedex.base.misc.FileUtils;
import quabedex.base.misc.FolderSnapshot;
import quabedex.base.misc.LatexTableBuilder;
import quabedex.base.misc.LicenseInformation;
import quabedex.base.misc.StreamPrinter;
import quabedex.base.tokenizer.Token;
import quabedex.base.tokenizer.TokenBuilder;
import quabedex.html.qview.QuestionnaireView;
import quabedex.html.server.Datalist;
import quabedex.html.server.Datalists;
import quabedex.html.server.SurveyServer;

/**
 * 
 * One or multiple implementations handle access on on file-based ressources.
 *
 */
public class RessourceAccessImpl implements RessourceAccess {
  /**
   * Output device taken from the reporter in the constructor. It is handed to several stores and
   * receives the exceptions caught in setIntValue and formatValue.
   */
  private ConsoleWriter errorLog;
  private PreloadsFileStore idManager;
  private TextRessourceStore surveyFiles;
  // handles the I/O on case files
  private CaseStore caseStore;
  private LatexExporter exportManager;
  private UserFileStore loginStore;
  private IAddressExporter exporter;
  private GtcExportStore dataFiles;
  private SurveyLogStore entryCache;
  // handle the I/O of feedback files
  private FeedbackStore feedbackStore;
  private BackupManager backupManager;
  private ArchiveManager archiveManager;
  private ActionLogger linkStore;
  /**
   * Protected rather than private, so subclasses can reach the survey file store directly. Here it
   * serves settings, reporting configs, survey logs, id entries and lfd counters.
   */
  protected SurveyFileStore surveyDb;
  private FileStore sessionStore;
  private SurveyArchive surveyList;
  private QuotaManager quotaManager;
  /**
   * Folder holding one subfolder per survey id. Most paths in this class are built as
   * dataRoot/surveyId/..., and getServerVersion returns this string unchanged.
   */
  private String dataRoot;
  /**
   * Folder holding key.lic, gessqid.sys, the gtc templates and the default zip archives. It is
   * also the root for the login, usage, CAPI and archive stores.
   */
  private String licenseRoot;
  /**
   * Folder expected to hold robot.jar and robot.log; exportRange passes it to the robot process as
   * its first argument.
   */
  private String robotRoot;
  /**
   * Parent of the tmp_download folder returned by getRootFolder and filled by getLocalFile names.
   */
  private String tmpRoot;

  private CountVarStore visitCounter;
  /**
   * May be null, in which case isOnline returns false; otherwise isOnline reports whether the file
   * exists. The same file is passed to GtcExportStore.
   */
  private File lockFile;
  private MessageReporter config;
  /**
   * Held for the whole of reportProgressDetail, so two refreshes of the complete and break data
   * files never interleave. runGtcCheck takes it indirectly through that call.
   */
  private final Lock fileLock = new ReentrantLock();
  /**
   * Used only by readLines, where it serializes the loading of a file into a LineBuffer.
   */
  private Object monitor = new Object();
  /**
   * Owning server, consulted for the interview registry, id records, progress removal, database
   * resources in servlet builds and the per-survey access objects.
   */
  private SurveyServer htmlServer;
  private UsageStore usageStore;
  private CapiStorage capiStorage;

  /**
   * Builds every store once from the given roots. Stores that receive this get a back reference to
   * the instance they are being built into, so they must not rely on fields assigned after their
   * own construction line.
   */
  public RessourceAccessImpl(SurveyServer server, String pDataRoot, String frontendServer, String pLicenseRoot, String tmpPath,
      MessageReporter reporter, File lockFile, String pRobotRoot) {
    this.htmlServer = server;
    this.lockFile = lockFile;
    this.config = reporter;
    // Must run before entryCache, idManager and surveyFiles are created, because they receive the
    // errorLog value current at construction; moved below them they would get null.
    this.errorLog = this.config.getOutput();
    this.dataRoot = pDataRoot;
    this.licenseRoot = pLicenseRoot;
    this.robotRoot = pRobotRoot;
    this.tmpRoot = tmpPath;
    this.entryCache = new SurveyLogStore(this.dataRoot, this.errorLog);
    this.quotaManager = new QuotaManager(this.dataRoot, this, this.config);
    // Rooted at frontendServer rather than dataRoot. getDisplayName and finishProgressWith resolve
    // a survey's media folder through it, and clearSurvey deletes that folder.
    this.sessionStore = new FileStore(frontendServer);
    this.caseStore = new CaseStore(server, this);
    this.idManager = new PreloadsFileStore(this.dataRoot, this, this.errorLog);
    this.surveyFiles = new TextRessourceStore(this.dataRoot, this, this.licenseRoot, this.errorLog);
    this.exportManager = new LatexExporter(this, this.dataRoot, this.licenseRoot, this.tmpRoot);
    this.feedbackStore = new FeedbackStore(this.dataRoot);
    this.linkStore = new ActionLogger(this.dataRoot, this);
    this.loginStore = new UserFileStore(this.licenseRoot, this);
    this.exporter = new IAddressExporter(server, this);
    this.usageStore = new UsageStore(this.licenseRoot);
    this.capiStorage = new CapiStorage(this.licenseRoot);

    this.dataFiles = new GtcExportStore(this.dataRoot, this, lockFile);
    this.visitCounter = new CountVarStore(this.dataRoot);
    this.surveyDb = new SurveyFileStore(server, this);
    this.surveyList = new SurveyArchive(server);
    this.backupManager = new BackupManager(server);
    this.archiveManager = new ArchiveManager(this, this.licenseRoot);
  }

  @Override
  public final boolean storeValues(String surveyId, List<String> list) {
    return this.surveyList.archiveSurvey(surveyId, list);
  }

  @Override
  public final List<SurveySettings> listSurveySettings() {
    return this.surveyList.listSurveys();
  }

  @Override
  public final File getSurveyFolder(String surveyId) {
    // Returns the path even if the folder does not exist; use existsSurvey to test for it.
    return joinPath(this.dataRoot, surveyId);
  }

  @Override
  public final boolean unlockSurvey(String surveyId) {
    // Only reports whether the survey archive knows the id; nothing is changed by this call.
    return this.surveyList.hasSurvey(surveyId);
  }

  @Override
  public final boolean saveReportingConfig(String surveyId, ReportingConfig pConfig) {
    return this.surveyDb.saveReportingConfig(surveyId, pConfig);
  }

  @Override
  public final ReportingConfig loadReportingConfig(String surveyId) {
    return this.surveyDb.getReportingConfig(surveyId);
  }

  @Override
  public final ReportingUserFilter loadReportingUserFilter(String surveyId, String vardef) {
    return this.surveyDb.getReportingUserFilter(surveyId, vardef);
  }

  @Override
  public final boolean saveReportingUserFilter(String surveyId, String vardef, ReportingUserFilter filter) {
    return this.surveyDb.saveReportingUserFilter(surveyId, vardef, filter);
  }

  @Override
  public final boolean saveSurveySettings(String surveyId, SurveySettings pConfig) {
    return this.surveyDb.saveSurveySettings(surveyId, pConfig);
  }

  @Override
  public final SurveySettings loadSurveySettings(String surveyId) {
    return this.surveyDb.getSurveySettings(surveyId);
  }

  @Override
  public final boolean removeReportFile(String command, String surveyId) {
    return this.surveyDb.markSurveyAccess(command, surveyId);
  }

  @Override
  public final SurveyOrder loadSurveyOrder() {
    return this.surveyDb.getSurveyOrder();
  }

  @Override
  public final LineBuffer loadLogin(LoginID loginId) {
    // Passes false, so the accessible survey list is built without the flagged map.
    return loadLoginFlagged(loginId, false);
  }

  @Override
  public final LineBuffer loadLoginFlagged(LoginID loginId, boolean buildFlaggedMap) {
    return this.surveyDb.listAccessibleSurveys(loginId, buildFlaggedMap);
  }

  /**
   * Folder of removed case files; resetLogin deletes it along with nodata and captured_media.
   */
  private File deletedDir(String surveyId) {
    return joinPath(this.dataRoot, surveyId, "deleted");
  }

  private File nodataDir(String surveyId) {
    return joinPath(this.dataRoot, surveyId, "nodata");
  }

  @Override
  public final boolean existsSurvey(String surveyId) {
    // Needed because joinPath skips empty and null parts: without this check joinPath(dataRoot,
    // "") would yield dataRoot itself, which exists, so an empty id would be reported as an
    // existing survey.
    if (DataUtils.isAnyEmpty(surveyId)) {
      return false;
    }

    return joinPath(this.dataRoot, surveyId).exists();
  }

  @Override
  public final long getDataSize(String surveyId) {
    // Returns the survey's lfd counter as kept by surveyDb; no file size is measured here.
    long lfdCount = this.surveyDb.getLfdCount(surveyId);
    return lfdCount;
  }

  @Override
  public final void setDataSize(String surveyId, long value) {
    this.surveyDb.setLfdCount(surveyId, value);
  }

  /**
   * Creates a token source based on the survey's skript file.
   * 
   * @param reporter
   *          the output device
   * @param preloadVars
   *          optional list of preload fields to map with the data file
   * @return the created token source or null
   */
  @Override
  public final DataTokenProvider openDataSession(String surveyId, MessageReporter reporter, String[] preloadVars) {
    // Stays null when the skript file is missing or when reading or tokenizing throws, so callers
    // must handle a null provider.
    TokenBuilder tokenProvider = null;
    File skriptFile = joinPath(this.dataRoot, surveyId, "text", "skript.q");

    if (!skriptFile.exists()) {
      return null;
    }

    try {
      // The skript lines come from surveyFiles by file name, not from skriptFile directly;
      // skriptFile is only used for the existence check and its name.
      LineBuffer lineBuffer = findLogin(surveyId, skriptFile.getName());
      SkriptTokenSource tokenizer = new SkriptTokenSource(skriptFile.getName(), lineBuffer, surveyId, this, reporter, preloadVars);
      tokenProvider = new TokenBuilder(tokenizer, null);
    } catch (Exception ex) {
      ex.printStackTrace();
      reporter.printDebugObject(ex);
      // In debug mode the reporter has already printed the exception, so the survey log entry is
      // only written outside debug mode.
      if (!reporter.isDebug()) {
        this.logDetail(LOGLEVEL.ERROR, surveyId, "Fatal skript parsing error");
      }
    }
    return tokenProvider;
  }

  @Override
  public final TokenProvider openSession(String surveyId, MessageReporter reporter) {
    BaseBlock tokenProvider = null;
    File skriptFile = joinPath(this.dataRoot, surveyId, "text", "skript.q");
    // Unlike openDataSession there is no existence check; a missing or unreadable skript ends in
    // the catch block and null is returned.
    try {
      String skriptName = "skript.q";
      // The text store is read only to learn the file's encoding; the content is then loaded again
      // through LineBuffer with that encoding.
      String encoding = this.surveyFiles.readTextFile(surveyId, skriptName).encoding;

      LineBuffer lineBuffer = new LineBuffer();
      lineBuffer.loadFileFiltered(skriptFile.getAbsolutePath(), encoding, null);
      TemplateData templateData = new TemplateData();

      tokenProvider = new BaseBlock(skriptName, lineBuffer, surveyId, this, reporter, templateData, null);
    } catch (Exception ex) {
      ex.printStackTrace();
      reporter.printDebugObject(ex);
      if (!reporter.isDebug()) {
        this.logDetail(LOGLEVEL.ERROR, surveyId, "Fatal skript parsing error");
      }
    }
    return tokenProvider;
  }

  @Override
  public final void applyRecordUpdate(SurveyInfo cDesc, boolean locked) {
    this.caseStore.saveCase(cDesc, locked);
  }

  @Override
  public final boolean verifyLogin(LineBuffer content, String loginId) {
    return this.dataFiles.saveColmap(content, loginId);
  }

  @Override
  public final boolean saveStream(String loginId, InputStream content) {
    return this.dataFiles.saveColmapStream(loginId, content);
  }

  @Override
  public final boolean checkLoginAttributes(LineBuffer content, String loginId, Map<String, String> attributes) {
    return this.dataFiles.saveVarInc(content, loginId, attributes);
  }

  @Override
  public final CapiSettings loadCapiSettings() {
    return this.capiStorage.loadSettings();
  }

  @Override
  public final boolean saveCapiSettings(CapiSettings settings) {
    return this.capiStorage.saveSettings(settings);
  }

  @Override
  public final boolean saveCatiSettings(String surveyId, CatiSettings settings) {
    return this.surveyDb.updateCatiSettings(surveyId, settings);
  }

  @Override
  public final void putEntry(String surveyId, ScriptCommand2 entry) {
    this.entryCache.appendEntry(surveyId, entry);
  }

  /**
   * Send a message to the server log.
   */
  @Override
  public final void logMessage(LOGLEVEL dev, String msg) {
    // Empty messages are dropped silently. Entries go to the server log kept by capiStorage, not
    // to any survey log.
    if (DataUtils.isAnyEmpty(msg)) {
      return;
    }
    LogEntry se = new LogEntry(dev, msg);
    this.capiStorage.appendLog(se);
  }

  @Override
  public void appendLogRequest(LogRequest log) {
    // A null request is ignored.
    if (log == null) {
      return;
    }
    String surveyId = log.getSurvey();
    String fileName = log.getFilename();

    // Each row starts with respid, case id, screen, mode and interviewer, followed by the
    // request's columns in order; a case id of 42 becomes the text "42". The row is appended to
    // the log file named by the request.
    List<String> list = DataUtils.buildInfoList(log.getRespid(), String.valueOf(log.getCaseid()), log.getScreen(),
        log.getMode(), log.getInterviewer());
    for (String col : log.getColumns()) {
      list.add(col);
    }

    this.setStringList(surveyId, fileName, list);
  }

  @Override
  public void setStringList(String surveyId, String g, List<String> list) {
    this.surveyDb.appendLogEntry(surveyId, g, list);
  }

  @Override
  public List<String> listNames(String surveyId) {
    return this.surveyDb.listLogFiles(surveyId);
  }

  @Override
  public void setValue(String s, String item, String id) {
    this.surveyDb.removeRespidLogLines(s, item, id);
  }

  @Override
  public File buildArchive(String surveyId, String respId, List<String> surveyList) {
    // Same as buildExport with a null case id, so the extraction is not limited to one case.
    return this.buildExport(surveyId, respId, null, surveyList);
  }

  @Override
  public File buildExport(String surveyId, String respId, String caseId, List<String> surveyList) {
    return this.surveyDb.extractLogLines(surveyId, respId, caseId, surveyList);
  }

  @Override
  public final File getLogDirectory() {
    return this.capiStorage.archiveServerLog();
  }

  @Override
  public final List<ServerLogEntry> listServerLogs() {
    return this.capiStorage.readLogEntries();
  }

  @Override
  public final void logWithSource(LOGLEVEL dev, SurveyScriptCompiler verwalter, String msg) {
    // Two overloads write to the same survey log: this one takes the survey from the compiler,
    // logDetail from an explicit survey id.
    this.surveyDb.writeSurveyLog(dev, verwalter, msg);
  }

  @Override
  public final void logDetail(LOGLEVEL level, String surveyId, String message) {
    this.surveyDb.writeSurveyLog(level, surveyId, message);
  }

  @Override
  public final File getDataFolder(String surveyId) {
    return this.surveyDb.copySurveyLog(surveyId);
  }

  @Override
  public final List<SurveyLogEntry> listSurveyLogs(String surveyId) {
    return this.surveyDb.readSurveyLog(surveyId);
  }

  @Override
  public final LinkedList<ScriptCommand2> listEntries(String surveyId) {
    return this.entryCache.readEntries(surveyId);
  }

  @Override
  public final List<String> listSurveyNames() {
    return this.surveyDb.listSurveys();
  }

  @Override
  public final LineBuffer loadLoginByKey(String filename) {
    return this.entryCache.openReader(filename);
  }

  @Override
  public final LineBuffer findLogin(String surveyId, String loginName) {
    return this.surveyFiles.readTextFile(surveyId, loginName);
  }

  @Override
  public final boolean canAccess(String surveyId, String respId) {
    return this.dataFiles.gtcFileExists(surveyId, respId);
  }

  @Override
  public final boolean isEnabled(String surveyId, String respId) {
    return this.surveyFiles.fileExists(surveyId, respId);
  }

  @Override
  public final Date getDateValue(String surveyId, String caseId) {
    return this.surveyFiles.getLastModified(surveyId, caseId);
  }

  @Override
  public final SurveyInfo findDataFile(String surveyId, DataIdentifier identifier) {
    return this.caseStore.loadCase(surveyId, identifier);
  }

  @Override
  public final SurveyInfo openDataFile(String surveyId, String respId, String interviewerId, boolean onCreate,
      boolean includeAllFiles) {
    // The error list is created here and not returned, so errors collected by consumeDatafile are
    // not visible to callers.
    List<String> errors = new LinkedList<String>();
    return this.caseStore.consumeDatafile(surveyId, respId, interviewerId, onCreate, includeAllFiles, errors);
  }

  @Override
  public final SurveyInfo getDataFile(String surveyId, String respId) {
    return this.caseStore.loadCaseAny(surveyId, respId);
  }

  @Override
  public final SurveyInfo openFile(String surveyId, String respId, boolean loadDeleted) {
    return this.caseStore.loadCaseFile(surveyId, respId, loadDeleted);
  }

  @Override
  public final LinkedList<String> listValues(String surveyId, String caseId) {
    return this.caseStore.listBreakIds(surveyId, caseId, false);
  }

  @Override
  public final LinkedList<Reference> listRecords(String surveyId) {
    return this.caseStore.listDescriptors(surveyId);
  }

  @Override
  public final LinkedList<DataIdentifier> listIdentifiers(String surveyId) {
    // Passes true to listCasesOfKind; listUnfilteredCases below passes false. reportProgressDetail
    // uses the first list for the complete data file and the second for the break data file.
    return this.caseStore.listCasesOfKind(surveyId, true);
  }

  /**
   * Used by listMediaFiles when onlyValid is false and by the break phase of reportProgressDetail.
   */
  private LinkedList<DataIdentifier> listUnfilteredCases(String surveyId) {
    return this.caseStore.listCasesOfKind(surveyId, false);
  }

  @Override
  public final LinkedList<DataIdentifier> listUnusedIdentifiers(String surveyId) {
    return this.caseStore.listAllCases(surveyId);
  }

  @Override
  public final LinkedList<DataIdentifier> listIdentifiersFor(String surveyId, String kind) {
    return this.caseStore.listIdentifiers(surveyId, new String[] { kind });
  }

  @Override
  public final LinkedList<DataIdentifier> listDataIdentifiers(String surveyId) {
    return this.caseStore.listAllIncludingDeleted(surveyId);
  }

  /**
   * Maps the cases listed with flag true by their lfd.
   */
  private Map<String, DataIdentifier> mapCasesByRespid(String surveyId) {
    // Keys are lfd strings, so reportProgressDetail looks up numeric ids with String.valueOf. An
    // empty map is returned when nothing is listed; for duplicate lfds the last case wins.
    Map<String, DataIdentifier> caseMap = new HashMap<String, DataIdentifier>();
    LinkedList<DataIdentifier> list = null;
    if ((list = this.caseStore.listCasesOfKind(surveyId, true)) == null || list.isEmpty()) {
      return caseMap;
    }

    for (DataIdentifier respid : list) {
      caseMap.put(respid.lfd, respid);
    }

    return caseMap;
  }

  /**
   * Maps the cases listed with flag false by their lfd.
   */
  private Map<String, DataIdentifier> mapCasesByLfd(String surveyId) {
    // Counterpart of mapCasesByRespid over the false-flag listing; the break phase of
    // reportProgressDetail uses it to find cases that have disappeared.
    Map<String, DataIdentifier> caseMap = new HashMap<String, DataIdentifier>();
    LinkedList<DataIdentifier> list = null;
    if ((list = this.caseStore.listCasesOfKind(surveyId, false)) == null || list.isEmpty()) {
      return caseMap;
    }

    for (DataIdentifier respid : list) {
      caseMap.put(respid.lfd, respid);
    }

    return caseMap;
  }

  @Override
  public final Map<String, DataIdentifier> mapIdentifiers(String surveyId) {
    return this.mapIdentifiersFiltered(surveyId, true);
  }

  @Override
  public final Map<String, DataIdentifier> mapIdentifiersFiltered(String surveyId, boolean byRespId) {
    // Returns an empty map rather than null when there are no cases. With byRespId true, cases
    // sharing a respid overwrite each other and the later one in the list remains; the same holds
    // for lfd keys.
    Map<String, DataIdentifier> caseMap = new HashMap<String, DataIdentifier>();
    List<DataIdentifier> list = null;
    if ((list = this.caseStore.listAllCases(surveyId)) == null || list.isEmpty()) {
      return caseMap;
    }

    for (DataIdentifier dataIdentifier : list) {
      if (byRespId) {
        caseMap.put(dataIdentifier.respid, dataIdentifier);
      } else {
        caseMap.put(dataIdentifier.lfd, dataIdentifier);
      }
    }

    return caseMap;
  }

  @Override
  public final void addTags(String surveyId, String... tag) {
    // Decrements the counters of the given quota tags; removeCaseData calls this to release the
    // tags of a removed case.
    this.quotaManager.adjustQuotas(surveyId, COUNT_DIRECTION.DEC, tag);
  }

  @Override
  public final void removeTags(String surveyId, String... tag) {
    // Increments the counters of the given quota tags, the opposite direction of addTags.
    this.quotaManager.adjustQuotas(surveyId, COUNT_DIRECTION.INC, tag);
  }

  @Override
  public final int countRecords(String surveyId, String tag) {
    // Current count of a quota tag; countCases returns its target count.
    return this.quotaManager.getCurrentCount(surveyId, tag);
  }

  @Override
  public final int countCases(String surveyId, String tag) {
    return this.quotaManager.getTargetCount(surveyId, tag);
  }

  /**
   * Logs nothing for a null or empty map. Each quota becomes one bracketed group of name, current,
   * target and description: a quota "q1" at 3 of 10 described "x" gives "[q1;3;10;x]". The groups
   * follow the map's value order.
   */
  private void logQuotaChange(String surveyId, Map<String, QuotaEntity> quotas, LoginID loginId, String verb) {
    if (quotas == null || quotas.isEmpty()) {
      return;
    }
    StringBuilder detail = new StringBuilder();
    for (QuotaEntity quota : quotas.values()) {
      detail.append(String.format("[%s;%d;%d;%s]", quota.name, quota.current, quota.target, quota.desc));
    }
    this.logDetail(LOGLEVEL.INFO, surveyId, String.format("%s by user %s: %s", verb, loginId.getId(), detail.toString()));
  }

  @Override
  public final void addLoginQuotas(LoginID loginId, String surveyId, Map<String, QuotaEntity> quotaMap) {
    // quotaMap must not be null. An empty map neither saves nor logs anything.
    if (quotaMap.isEmpty()) {
      return;
    }

    this.quotaManager.saveQuotas(surveyId, quotaMap);
    this.logQuotaChange(surveyId, quotaMap, loginId, "Quota changed");
  }

  @Override
  public final void setLoginQuotas(LoginID loginId, String surveyId, Map<String, QuotaEntity> quotaMap) {
    // Same guard as addLoginQuotas; here the quotas are merged into the existing ones instead of
    // saved, and the log verb is "Quota added".
    if (quotaMap.isEmpty()) {
      return;
    }

    this.quotaManager.mergeQuotas(surveyId, quotaMap);
    this.logQuotaChange(surveyId, quotaMap, loginId, "Quota added");
  }

  @Override
  public final void addLoginEntry(LoginID loginId, String surveyId, LineBuffer quotaMap) {
    if (quotaMap.isEmpty()) {
      return;
    }

    // The removal is done by filterQuotaLines; the log below lists the buffer's lines joined by
    // ";", so lines "a" and "b" are logged as "[a;b]".
    this.quotaManager.filterQuotaLines(surveyId, quotaMap);
    String info = "";
    for (String key : quotaMap.toArray()) {
      if (!info.isEmpty()) {
        info += ";";
      }
      info += key;
    }

    this.logDetail(LOGLEVEL.INFO, surveyId, String.format("Quota deleted by user %s: [%s]", loginId.getId(), info));
  }

  @Override
  public final LoginID findLoginId(String loginId) {
    return this.loginStore.findLoginByApiKey(loginId);
  }

  @Override
  public final LoginID createBackupLogin(String surveyId, String fileName, String caseList) {
    // Passes false as the last flag of checkLogin.
    return this.loginStore.checkLogin(surveyId, fileName, caseList, false);
  }

  /**
   * Loads the case counts of the given survey and the enabled flag from its
   * settings.
   */
  @Override
  public final Dimensions loadStatus(String surveyId) {
    // Counts come from the case store. The enabled flag is only overwritten when settings exist,
    // so without settings it keeps whatever getCaseCounts set.
    Dimensions dim = this.caseStore.getCaseCounts(surveyId);
    SurveySettings ex;
    if ((ex = this.loadSurveySettings(surveyId)) != null) {
      dim.enabled = ex.isActive();
    }
    return dim;
  }

  @Override
  public final void attachLogin(String surveyId, String loginName, LineBuffer loginId) {
    this.surveyFiles.writeTextFile(surveyId, loginName, loginId);
  }

  @Override
  public final LinkedList<QuotaEntity> listAllQuotas(String surveyId) {
    return this.quotaManager.loadQuotas(surveyId, null);
  }

  @Override
  public final LinkedList<QuotaEntity> listQuotas(String surveyId, String user) {
    return this.quotaManager.loadQuotas(surveyId, user);
  }

  @Override
  public final LineBuffer loadLoginByName(String loginName) {
    return this.surveyFiles.listTextFiles(loginName);
  }

  @Override
  public final List<Language> listLanguages(String surveyId) {
    return this.surveyFiles.listLanguages(surveyId);
  }

  @Override
  public final boolean storeBytes(String loginName, String surveyId, byte[] data) {
    return this.surveyFiles.writeBytes(loginName, surveyId, data);
  }

  @Override
  public final boolean assignLogin(String surveyId, String caseId, LineBuffer loginId, String loginName) {
    return this.surveyFiles.writeTextFileWithEncoding(surveyId, caseId, loginId, loginName);
  }

  @Override
  public final List<Feedback> listFeedback(String surveyId) {
    return this.feedbackStore.listFeedback(surveyId);
  }

  @Override
  public final boolean checkSpace(String surveyId, long maxMb, boolean streamIncluded, String username) {
    return this.feedbackStore.checkSpace(surveyId, maxMb, streamIncluded, username);
  }

  @Override
  public final boolean exportTo(String surveyId, String fileName, OutputStream mailTag) {
    return this.feedbackStore.exportTo(surveyId, fileName, mailTag);
  }

  @Override
  public final boolean saveFeedbackFile(Feedback dataExportDescriptor, InputStream fileStream) {
    return this.feedbackStore.saveFeedbackFile(dataExportDescriptor, fileStream);
  }

  @Override
  public final boolean registerCompany(Company company) {
    return this.usageStore.saveUsage(company);
  }

  @Override
  public final void removeAll(String companyName) {
    this.usageStore.purgeUsage(companyName);
  }

  @Override
  public final String getDisplayName(String surveyId) {
    return this.sessionStore.resolvePath(surveyId);
  }

  @Override
  public final LineBuffer findLoginByKey(String filename) {
    return this.sessionStore.listOrCreateDir(filename);
  }

  @Override
  public final void writeBytes(String content, String surveyId, byte[] bytes) {
    this.sessionStore.writeFile(content, surveyId, bytes);
  }

  /**
   * Relocates the survey and, on success, updates its settings with the note
   * and adds the login id to its users.
   * 
   * @return whether the survey was relocated
   */
  @Override
  public final boolean checkLogin(String surveyId, String note, String newname, LoginID loginId) {
    boolean isRenamed;
    // Settings are updated only when relocation succeeds, and they are looked up by the surveyId
    // passed in. A missing settings file skips the update but the method still returns true.
    if ((isRenamed = this.surveyDb.relocateSurvey(surveyId, newname))) {
      SurveySettings ex;
      if ((ex = this.loadSurveySettings(surveyId)) != null) {
        ex.setNote(note);
        // loginId must not be null here, since its id is appended to the survey's access list.
        ex.getAccessList().add(loginId.getId());
        this.saveSurveySettings(surveyId, ex);
      }
    }
    return isRenamed;
  }

  @Override
  public IDUploadResult importIdStream(InputStream stream, String surveyId, boolean usePrefix, boolean shuffle) {
    return this.surveyDb.importIdCsv(stream, surveyId, usePrefix, shuffle);
  }

  @Override
  public IDUploadResult importIdGroups(String surveyId, String[] file, Map<String, String[]> work, int overwrite) {
    return this.idManager.appendPreloads(surveyId, file, work, overwrite);
  }

  @Override
  public boolean setIdAttributes(String surveyId, Map<String, Map<String, String>> rows) {
    return this.idManager.updatePreloads(surveyId, rows);
  }

  @Override
  public void clearIds(String surveyId) {
    this.idManager.deletePreloads(surveyId);
  }

  @Override
  public boolean removeIds(String surveyId, Set<String> respIds) {
    return this.idManager.removePreloads(surveyId, respIds);
  }

  @Override
  public final File exportTextFiles(SurveyScriptCompiler verwalter, String surveyId, List<String> errors) {
    File targetFile = this.exportManager.compileToPdf(verwalter, surveyId, errors);
    return targetFile;
  }

  @Override
  public IDUploadResult uploadIds(List<IDEntry> ids, String surveyId, boolean shuffle) {
    return this.mergeIdEntries(ids, surveyId, shuffle, false, false);
  }

  public IDUploadResult mergeIdEntries(List<IDEntry> ids, String surveyId, boolean usePrefix, boolean shuffle,
      boolean importEmpty) {
    return this.surveyDb.mergeIdEntries(ids, surveyId, usePrefix, shuffle, importEmpty);
  }

  @Override
  public void purgeSurvey(String s) {
    this.surveyDb.deleteSurveyIds(s);
  }

  @Override
  public boolean setFlag(String surveyId, String flag, boolean deleteUnknown) {
    return this.surveyDb.removeIdEntry(surveyId, flag, deleteUnknown);
  }

  @Override
  public boolean setProperties(String s, Map<String, String> properties) {
    return this.surveyDb.changeInterviewers(s, properties);
  }

  @Override
  public boolean setMixedMode(String s, String respId, MIXEDMODE mixedMode) {
    return this.surveyDb.changeMixedMode(s, respId, mixedMode);
  }

  @Override
  public boolean setMixedModes(String s, Map<String, MIXEDMODE> modes) {
    return this.surveyDb.changeMixedModes(s, modes);
  }

  @Override
  public boolean isValidId(String respId, String value, String pwd) {
    return this.surveyDb.changePassword(respId, value, pwd);
  }

  @Override
  public boolean setIdState(String surveyId, String value, IDSTATE newState) {
    return this.surveyDb.changeIdState(surveyId, value, newState);
  }

  @Override
  public IdChangeSet createIdEntry(String surveyId, String value, IDSTATE validStates, String respId, MIXEDMODE mixedMode,
      String interviewer) {
    return this.surveyDb.updateIdEntry(surveyId, value, validStates, respId, mixedMode, interviewer);
  }

  @Override
  public boolean hasIdEntry(String surveyId, String respId, String interviewer) {
    return this.surveyDb.checkPassword(surveyId, respId, interviewer);
  }

  /**
   * Zips the survey folder including its media into the given export folder.
   * 
   * @param addTimestamp
   *          whether a timestamp should be added to the file name
   * @param prefix
   *          the suffix appended to the export file name
   * @return the file or null
   */
  @Override
  public final File exportWithOptions(String surveyId, String exportDir, boolean addTimestamp, String prefix, boolean includeMedia) {
    // A null export folder yields null before anything is created.
    if (exportDir == null) {
      return null;
    }

    File destinationFile = null;
    File baseFolder = new File(exportDir);
    // A missing export folder is created; if that fails nothing is zipped and null is returned.
    if (!baseFolder.exists()) {
      if (!baseFolder.mkdirs()) {
        return null;
      }
    }

    // The file name is surveyId, optionally "_" and DateTime.toFileName(), followed by prefix. For
    // survey "s1" and prefix ".zip" without timestamp the result is exportDir/s1.zip.
    if (addTimestamp) {
      DateTime now = new DateTime();
      destinationFile = new File(exportDir + "/" + surveyId + "_" + now.toFileName() + prefix);
    } else {
      destinationFile = new File(exportDir + "/" + surveyId + prefix);
    }

    // The survey folder is zipped with an accept-all filter and with media inclusion on;
    // zipSurveyFolder then adds the media folder whenever it exists.
    return this.zipSurveyFolder(destinationFile, surveyId, new AcceptAllFilter(), true);
  }

  @Override
  public final void renameFile(String surveyId, String newName) {
    // Passes a single-entry list with false; removeCaseData uses the same call with true when it
    // drops a case's lfd.
    List<String> entries = new LinkedList<String>();
    entries.add(newName);
    this.entryCache.updateEntries(surveyId, entries, false);
  }

  @Override
  public final File resolveFile(File userFile) {
    return this.surveyFiles.copyToDownloadTmp(userFile);
  }

  @Override
  public final File normalizeFile(File userFile) {
    return this.dataFiles.copyToDownloadTmp(userFile);
  }

  /**
   * Recounts the quotas of the survey and logs the user who triggered it.
   */
  @Override
  public final void addLoginToSurvey(LoginID loginId, String surveyId) {
    // loginId must not be null, since its id appears in the log line written after the recount.
    this.quotaManager.recountQuotas(surveyId);
    this.logDetail(LOGLEVEL.INFO, surveyId, String.format("Quota recounted by user %s", loginId.getId()));
  }

  /**
   * Resets the current quota values and logs the user who triggered it.
   */
  @Override
  public final void removeLoginFromSurvey(LoginID loginId, String surveyId) {
    this.quotaManager.resetQuotaCounts(surveyId);
    this.logDetail(LOGLEVEL.INFO, surveyId, String.format("Quota reset by user %s", loginId.getId()));
  }

  @Override
  public final void recordEvent(String surveyId, String lfdItem, String lfdSet) {
    this.surveyDb.archiveLogFile(surveyId, lfdItem, lfdSet);
  }

  @Override
  public void resetAll(String surveyId) {
    this.surveyDb.deleteLog(surveyId);
  }

  /**
   * Resets all data of the given survey.
   */
  @Override
  public void resetLogin(LoginID loginId, String surveyId) {
    // The reset is logged before any data is touched. The steps then clear quota counts, case
    // files, the entry log, unknown ids, data files and export tags in this order.
    this.logDetail(LOGLEVEL.INFO, surveyId, String.format("Survey reset by user %s", loginId.getId()));
    this.quotaManager.resetQuotaCounts(surveyId);
    this.caseStore.removeDataFiles(surveyId);
    this.entryCache.deleteLog(surveyId);
    this.surveyDb.purgeUnknownIds(surveyId);
    // The error list passed here is discarded after the call.
    this.dataFiles.deleteDataFiles(surveyId, new LinkedList<String>());
    this.dataFiles.deleteExportTags(surveyId);

    try {
      // The three deletions share one try block, so they run in order and stop at the first one
      // that throws FileNotFoundException.
      FileUtils.deleteFolder(this.deletedDir(surveyId));
      FileUtils.deleteFolder(this.nodataDir(surveyId));
      // getMediaFolder(..., all) is captured_media/all, so its parent is the survey's whole
      // captured_media folder.
      FileUtils.deleteFolder(this.getMediaFolder(surveyId, MEDIA_TYPE.all).getParentFile());
    } catch (FileNotFoundException ex) {
      ex.printStackTrace();
    }

    // Servlet builds keep these logs in the database resources; other builds clear them through
    // this instance's own resetAll.
    if (BuildConfig.isServletBuild()) {
      this.htmlServer.getDatabaseRessources().resetAll(surveyId);
    } else {
      this.resetAll(surveyId);
    }
  }

  @Override
  public void clearSurvey(String surveyId) {
    // Removes both the survey folder and the media folder kept by sessionStore.
    this.surveyDb.deleteSurveyFolder(surveyId);
    this.sessionStore.deleteDir(surveyId);
  }

  @Override
  public final List<String> listFileNames(String survey, String listFileName) {
    List<String> values = new LinkedList<String>();
    // An empty survey or file name returns an empty list without touching the case store.
    if (DataUtils.isAnyEmpty(survey, listFileName)) {
      return values;
    }
    List<String> fieldNames = new LinkedList<String>();
    fieldNames.add(listFileName);

    // Break values are collected for a single field name; a field not present in the map leaves
    // the empty list, otherwise the list from the map is returned as is.
    Map<String, List<String>> tokenMap = this.caseStore.collectBreakValues(survey, fieldNames);
    if (tokenMap.containsKey(listFileName)) {
      values = tokenMap.get(listFileName);
    }

    return values;
  }

  /**
   * Deletes the cases with the given ids.
   * 
   * @param caseIds
   *          the caseids to delete
   */
  @Override
  public final DeleteCasesPage prepareDeleteCases(LoginID loginId, String globalSurveyId, List<String> caseIds) {

    DeleteCasesPage accessPage = new DeleteCasesPage();
    // Bad requests and unknown surveys return a page that only carries an error message; success
    // is set to true only after these checks pass.
    if (DataUtils.isAnyEmpty(globalSurveyId) || (caseIds == null) || caseIds.isEmpty()) {
      accessPage.setMsg(Ressources.resourceMap.getText("ERR_BAD_REQUEST"));
      return accessPage;
    }

    if (!this.existsSurvey(globalSurveyId)) {
      accessPage.setMsg(Ressources.resourceMap.getText("ERR_SURVEY_NEXISTS"));
      return accessPage;
    }

    // Ids the interview registry reports as blocked for this survey are reported as failed and
    // never deleted.
    Set<String> respIdRegistry = this.htmlServer.getInterviewRegistry().getBlockedIds(globalSurveyId);
    accessPage.setSuccess(true);

    // filter input
    // 1. clear blocked caseids
    List<String> filtered = new LinkedList<String>();
    for (String singleCaseId : caseIds) {
      if (respIdRegistry.contains(singleCaseId)) {
        accessPage.addFailed(singleCaseId);
      } else {
        filtered.add(singleCaseId);
      }
    }

    // 2. check remaining ids
    Map<String, List<String>> caseMap = this.caseStore.collectBreakValues(globalSurveyId, filtered);
    for (String singleCaseId : filtered) {
      if (!caseMap.containsKey(singleCaseId)) {
        accessPage.addUnknown(singleCaseId);
      }
    }

    // 3. delete remaining ids
    for (String singleCaseId : caseMap.keySet()) {
      // Each mapped value is passed to hasSurveyFile as the case id, with the requested id as
      // superId, and that call performs the removal. A requested id with several values is added
      // to the page once per value.
      for (String singleRespId : caseMap.get(singleCaseId)) {
        if (this.hasSurveyFile(globalSurveyId, singleRespId, singleCaseId)) {
          accessPage.addDeleted(singleCaseId);
          this.logDetail(LOGLEVEL.INFO, globalSurveyId, String.format("Case %s deleted by %s", singleRespId, loginId.getId()));
        } else {
          accessPage.addFailed(singleCaseId);
        }
      }
    }

    // Success stays true even with failures; the page then additionally carries the delete error
    // message.
    if (!accessPage.getFailed().isEmpty()) {
      accessPage.setMsg(Ressources.resourceMap.getText("ERR_DELETE_CASE"));
    }

    return accessPage;
  }

  /**
   * Removes the specified case data file and releases its quotas, media,
   * upload entries and id state.
   * 
   * @param remove
   *          true to keep the backoffice log lines, false to remove them too
   * @return false if the case couldn't be removed on a licensed server, else
   *         true
   */
  private boolean removeCaseData(String globalSurveyId, String caseId, String superId, boolean remove) {
    // May be null when the case file is not found; quota release below is skipped in that case.
    SurveyInfo datafileDescriptor = this.getDataFile(globalSurveyId, caseId);

    // A failed delete stops here only on a licensed server; otherwise the remaining cleanup still
    // runs and true is returned.
    if (!this.caseStore.deleteCase(datafileDescriptor, remove) && this.htmlServer.isLicensed()) {
      return false;
    }

    // Id state changes go through the access object the server returns for this survey, which is
    // not necessarily this instance.
    RessourceAccess access = this.htmlServer.getAccessForSurvey(globalSurveyId);
    // release the quota tags of the case
    if (datafileDescriptor != null) {
      this.addTags(globalSurveyId, datafileDescriptor.getCQuota().toArray(new String[0]));
    }
    List<String> lfds = new LinkedList<String>();
    lfds.add(caseId);
    // Drops the case's entry from the entry log; passing true differs from renameFile, which
    // passes false.
    this.entryCache.updateEntries(globalSurveyId, lfds, true);
    // With remove false, the log lines of superId and caseId are removed as well, through the
    // database in servlet builds or locally otherwise. hasSurveyFile passes true and isValidLogin
    // passes false.
    if (!remove) {
      if (BuildConfig.isServletBuild()) {
        this.htmlServer.getDatabaseRessources().setValue(globalSurveyId, superId, caseId);
      } else {
        this.setValue(globalSurveyId, superId, caseId);
      }

    }
    // move all related media files
    this.caseStore.moveMedia(globalSurveyId, MEDIA_TYPE.all, caseId, true);
    // set the id state to fresh
    access.setIdState(globalSurveyId, superId, IDSTATE.fresh);
    // clear all upload entries
    this.removeUpload(new UploadEntry(globalSurveyId, caseId));

    // The interviewer is looked up from the id entry of superId; when it is set, the case id is
    // also removed from that interviewer's CAPI entries.
    String interviewer = this.getIdValue(globalSurveyId, superId);
    if (!DataUtils.isAnyEmpty(interviewer)) {
      this.removeLoginEntries(null, globalSurveyId, interviewer, new String[] { caseId });
    }
    return true;
  }

  @Override
  public final boolean hasSurveyFile(String surveyId, String caseId, String superId) {
    // Removal with the log lines kept; prepareDeleteCases relies on this for its deletions.
    return this.removeCaseData(surveyId, caseId, superId, true);
  }

  @Override
  public final boolean isAvailable(String surveyId, String oldId) {
    return this.caseStore.restoreCase(surveyId, oldId);
  }

  @Override
  public final boolean isValidLogin(String globalSurveyId, String oldRespId, String newRespId) {
    // Removal of oldRespId with its log lines also cleared, using newRespId as superId for the id
    // state reset and the interviewer lookup.
    return this.removeCaseData(globalSurveyId, oldRespId, newRespId, false);
  }

  @Override
  public final boolean validateDataFile(SurveyInfo descriptor) {
    return this.caseStore.writeCase(descriptor);
  }

  /**
   * Checks whether a line of the given text file parses to the given integer.
   */
  @Override
  public final boolean setIntValue(String surveyId, String lfdItem, int lfdSet) {
    boolean isValid = false;
    try {
      // Reads dataRoot/surveyId/text/lfdItem; a missing file gives false.
      String fileName = this.dataRoot + "/" + surveyId + "/text/" + lfdItem;
      File baseFile = new File(fileName);
      if (baseFile.exists()) {
        BufferedReader reader = new BufferedReader(new FileReader(fileName));
        String line;
        // Stops at the first line whose parsed integer equals lfdSet. Read errors go to errorLog
        // and leave the result as found so far.
        while ((line = reader.readLine()) != null) {
          if (lfdSet == AesDecryptAction.parseIntSafe(line)) {
            isValid = true;
            break;
          }
        }
        reader.close();
      }
    } catch (Exception ex) {
      this.errorLog.writeObject(ex);
    }
    return isValid;
  }

  @Override
  public final void updateValue(String surveyId, String fileName) {
    this.surveyFiles.deleteFile(surveyId, fileName);
  }

  @Override
  public Map<String, String> getAttributeMap(String surveyId, String respId) {
    return this.idManager.readPreloadRow(surveyId, respId);
  }

  @Override
  public Map<String, Map<String, String>> getIdAttributeMap(String surveyId, Set<String> usedKeys) {
    Map<String, Map<String, String>> resultMap = this.idManager.readPreloadRows(surveyId, usedKeys);
    return resultMap;
  }

  @Override
  public String[] listHeaders(String surveyId) {
    return this.idManager.readRow(surveyId);
  }

  @Override
  public final void logEntry(SurveyScriptCompiler verwalter, String surveyId, String lfdItem) {
    this.idManager.readDataFile(verwalter, surveyId, lfdItem);
  }

  @Override
  public final Map<String, String> fetchMap(String surveyId, String lfdItem, String lfdSet, String targetKey) {
    return this.idManager.readDataValues(surveyId, targetKey, lfdItem, lfdSet);
  }

  /**
   * Looks up the label for the given value in a two-column text file.
   * 
   * @return the label or an empty string if nothing was found
   */
  @Override
  public final String formatValue(String surveyId, String fileName, double value) {
    String resultString = "";
    // Reads dataRoot/surveyId/text/fileName; a missing file gives an empty string.
    String fileName_ = this.dataRoot + "/" + surveyId + "/text/" + fileName;
    File baseFile = new File(fileName_);
    if (baseFile.exists()) {
      try {
        BufferedReader reader = new BufferedReader(new FileReader(fileName_));
        String line;
        while ((line = reader.readLine()) != null) {
          Token[] tokens = Token.tokenize(line);
          // Only lines that tokenize into exactly two tokens are considered; all other lines are
          // skipped.
          if (tokens.length != 2) {
            continue;
          }

          String saved = tokens[0].getText();
          AesDecryptAction.isNumeric(saved);
          double lfd = AesDecryptAction.parseDoubleValue(saved);
          // Values match within 0.001 and the first matching line wins: a line "2 b" matches
          // 2.0004, since the difference 0.0004 is below the tolerance, and yields "b".
          if (Math.abs(lfd - value) < 0.001) {
            resultString = tokens[1].getText();
            break;
          }
        }
        reader.close();
      } catch (Exception ex) {
        this.errorLog.writeObject(ex);
      }
    }
    return resultString;
  }

  @Override
  public final File getReportFile(String surveyId, String respId) {
    // respId is passed as the filter's vardef. For tab file "t.tab" the result is
    // dataRoot/surveyId/gtc/t.tab; an empty tab file name is skipped by joinPath and yields the
    // gtc folder itself.
    String lfdId = this.surveyDb.getReportingUserFilter(surveyId, respId).getTabFile();
    return joinPath(this.dataRoot, surveyId, "gtc", lfdId);
  }

  /**
   * Lists the known logins that are users of the given survey.
   */
  @Override
  public final List<LoginID> listLoginIds(String surveyId) {
    List<LoginID> result = new LinkedList<LoginID>();
    SurveySettings config = null;
    // No settings means no users, so an empty list is returned.
    if ((config = this.loadSurveySettings(surveyId)) == null) {
      return result;
    }

    List<String> loginNames = config.getAccessList();
    LinkedList<LoginID> logins = this.loginStore.listUsers();
    // The result follows the order of the login store, not of the access list; access list names
    // without a matching login are dropped.
    for (LoginID loginId : logins) {
      if (loginNames.contains(loginId.getId())) {
        result.add(loginId);
      }
    }

    return result;
  }

  @Override
  public final boolean uploadFile(String surveyId, InputStream stream, String fileName) {
    return this.dataFiles.writeGtcFile(surveyId, stream, fileName);
  }

  @Override
  public final List<File> listFiles(String surveyId, FilenameFilter filter) {
    return this.dataFiles.listGtcFiles(surveyId, filter);
  }

  @Override
  public final int countLogins(String surveyId) {
    String resultCharSet = "UTF-8";
    // Counts the lines of the CaseCounter's buffer, which is read with UTF-8.
    CaseCounter inputReader = new CaseCounter(this.caseStore, surveyId, resultCharSet);
    return inputReader.buffer.count();
  }

  @Override
  public final void addUpload(UploadEntry item) {
    this.capiStorage.addUpload(item);
  }

  @Override
  public final void removeUpload(UploadEntry item) {
    this.capiStorage.removeUpload(item);
  }

  @Override
  public final List<UploadEntry> listUploads(String surveyId) {
    return this.capiStorage.getUploadsFor(surveyId);
  }

  @Override
  public final Set<String> listKeys(String surveyId, String id) {
    Set<String> entries = this.surveyDb.loadCapiSet(surveyId, id);
    return entries;
  }

  @Override
  public final void addEntries(String s, String flag, String... values) {
    this.surveyDb.addCapiEntries(s, flag, values);
  }

  @Override
  public final void removeLoginEntries(LoginID loginId, String surveyId, String item, String... newItems) {
    this.surveyDb.removeCapiEntries(loginId, surveyId, item, newItems);
  }

  @Override
  public final void setDefault(String surveyId, String url) {
    this.linkStore.writeLog(surveyId, url);
  }

  @Override
  public final LinkedList<LoginID> listLogins() {
    return this.loginStore.listUsers();
  }

  @Override
  public final void resetCounters(String userName) {
    this.loginStore.deleteUser(userName);
  }

  @Override
  public final String getLoginName(LoginID loginId) {
    return this.loginStore.addUser(loginId);
  }

  @Override
  public final LoginID createNewLogin(String password) {
    LoginID result;
    result = this.loginStore.getLoginByName(password);
    return result;
  }

  @Override
  public final String describeSurvey(String surveyId) {
    return this.surveyDb.getNextLfdCountText(surveyId);
  }

  @Override
  public void setSettings(String surveyId, IdentifierState update) {
    this.surveyDb.resolveRespId(surveyId, update);
  }

  @Override
  public void setEnabled(String s, String t, boolean active) {
    this.surveyDb.setIdFinished(s, t, active);
  }

  @Override
  public void setTitle(String respid, String surveyId) {
    this.surveyDb.setIdActive(respid, surveyId);
  }

  @Override
  public IDEntry findIdEntry(String surveyId, String flag, boolean failSafe) {
    return this.surveyDb.findIdEntry(surveyId, flag, failSafe);
  }

  @Override
  public List<IDEntry> listIdEntries(String surveyId, DataTablesRequest post) {
    return this.surveyDb.getIdEntriesPage(surveyId, post);
  }

  @Override
  public final IDSTATE getIdState(String surveyId, String respId) {
    IDEntry idEntry;
    // Looked up with failSafe false; a missing entry maps to IDSTATE.undef. getMixedMode,
    // getIdValue and getIdDetail follow the same pattern with undef or null.
    if ((idEntry = this.surveyDb.findIdEntry(surveyId, respId, false)) == null) {
      return IDSTATE.undef;
    }
    return idEntry.state;
  }

  @Override
  public final MIXEDMODE getMixedMode(String surveyId, String logindata) {
    IDEntry idEntry;
    if ((idEntry = this.surveyDb.findIdEntry(surveyId, logindata, false)) == null) {
      return MIXEDMODE.undef;
    }
    return idEntry.mode;
  }

  /**
   * @return the interviewer of the id entry or null
   */
  @Override
  public final String getIdValue(String surveyId, String respId) {
    IDEntry entry = null;
    if ((entry = this.surveyDb.findIdEntry(surveyId, respId, false)) == null) {
      return null;
    }

    return entry.interviewer;
  }

  /**
   * @return the password of the id entry or null
   */
  @Override
  public final String getIdDetail(String surveyId, String respId) {
    IDEntry entry = null;
    if ((entry = this.surveyDb.findIdEntry(surveyId, respId, false)) == null) {
      return null;
    }

    return entry.password;
  }

  @Override
  public LineBuffer loadLoginOrDefault(String logindata, boolean failsafe) {
    return this.surveyDb.openIdFile(logindata, failsafe);
  }

  @Override
  public List<IDEntry> listIdsByFlag(String surveyId, boolean removeAfterRead) {
    return this.surveyDb.readIdEntries(surveyId, removeAfterRead);
  }

  @Override
  public IDUploadResult importIds(String surveyId, int countNewRecords) {
    return this.surveyDb.generateIds(surveyId, countNewRecords);
  }

  @Override
  public IDUploadResult importIdRange(String s, int addSum, long range_start, long range_end) {
    return this.surveyDb.generateNumericIds(s, addSum, range_start, range_end);
  }

  /**
   * Loads the survey's qsr.lst file if it exists.
   * 
   * @return the file content or null
   */
  @Override
  public final LineBuffer readQsrList(String surveyId) {
    LineBuffer dValues = null;
    // Returns null, not an empty buffer, when dataRoot/surveyId/qsr.lst does not exist.
    String fullName = this.dataRoot + "/" + surveyId + "/qsr.lst";
    File itemFile = new File(fullName);
    if (itemFile.exists()) {
      dValues = new LineBuffer();
      dValues.loadFile(fullName, null);
    }
    return dValues;
  }

  @Override
  public final File packFiles(String surveyId, String contentType, List<File> uploadFiles) {
    return this.caseStore.packageUpload(surveyId, contentType, uploadFiles);
  }

  /**
   * Imports an uploaded CAPI case archive and updates the id state, the entry
   * log and the mixed mode; sends the infomail if requested by the case.
   * 
   * @return true if the archive was extracted, else false
   */
  @Override
  public final boolean importFile(String logindata, String surveyId, String id, File archive) {
    boolean importSuccess = false;
    SurveySettings config = null;
    config = this.loadSurveySettings(surveyId);
    boolean disableQuotaUpdates = false;
    // Sample interview mode turns off quota updates for this import and enables the client cache
    // cleanup and CAWI switch below.
    if (config != null && config.getInterviewMode() == CAPI_INTERVIEW_MODE.sample) {
      disableQuotaUpdates = true;
    }

    MIXEDMODE respondentMixedMode = MIXEDMODE.undef;
    // With empty logindata the mixed mode stays undef, so the import flag below is false.
    if (!DataUtils.isAnyEmpty(logindata)) {
      respondentMixedMode = this.getMixedMode(surveyId, logindata);
    }
    String clientWithCase = this.getIdValue(surveyId, logindata);

    // The import flag is true only in sample mode for a CAPI respondent: sample mode with a CAWI
    // respondent passes false, as does any other mode.
    if (importSuccess = this.caseStore.importUpload(surveyId, id, archive, disableQuotaUpdates && respondentMixedMode == MIXEDMODE.CAPI)) {
      this.logDetail(LOGLEVEL.INFO, surveyId, String.format("Data extraction successful: %s", archive.getAbsolutePath()));
      // In sample mode the imported case id is removed from the CAPI entries of the interviewer
      // stored for logindata.
      if (disableQuotaUpdates && !DataUtils.isAnyEmpty(clientWithCase)) {
        this.logDetail(LOGLEVEL.INFO, surveyId, String.format("Removed from clients cache: %s-%s", clientWithCase, id));
        this.removeLoginEntries(null, surveyId, clientWithCase, new String[] { id });
      }
      SurveyInfo descriptor = this.getDataFile(surveyId, id);

      SurveyServer server = this.htmlServer;
      RessourceAccess access = this.htmlServer.getAccessForSurvey(surveyId);
      if (descriptor == null) {
        access.logDetail(LOGLEVEL.ERROR, surveyId, String.format("Missing case after CAPI upload to add metadata [%s]", id));
      } else {
        String respId = descriptor.getRespId();
        // A fresh id gets a new id record, any other state an updated one.
        if (access.getIdState(surveyId, respId) == IDSTATE.fresh) {
          server.insertIdRecord(surveyId, id, respId);
        } else {
          server.updateIdRecord(surveyId, id, respId);
        }
        int finishedState = 0;
        try {
          // Reads the case's _finished variable: a value "3" yields 3. A missing variable or
          // non-numeric text throws, is caught below, and leaves 0.
          finishedState = Integer.parseInt(descriptor.findVariable("_finished").getValue());

        } catch (Exception ignore) {
          System.out.println(Ressources.COMPACT_TIMESTAMP_FORMAT.format(new Date()));
          ignore.printStackTrace();
        }

        String survey_id = descriptor.getCurrent();
        // Completed cases set the id state to finished, all others to cancelled, each alongside
        // the matching server record.
        if (descriptor.isCompleted()) {
          server.markFinished(surveyId, id, respId, finishedState, survey_id);
          access.setIdState(surveyId, respId, IDSTATE.finished);
        } else {
          server.markCancelled(surveyId, id, respId, finishedState, survey_id);
          access.setIdState(surveyId, respId, IDSTATE.cancelled);
        }
        // add an entry to the survey's entry log
        ScriptCommand2 entry = new ScriptCommand2(respId, id, 5, finishedState, survey_id);
        server.getFileRessources().putEntry(surveyId, entry);
      }

      if (disableQuotaUpdates && descriptor != null) {
        this.logDetail(LOGLEVEL.INFO, surveyId, String.format("Changing MixedMode to CAWI: %s", id));
        // In sample mode the respondent is switched to CAWI after import; failure is only logged
        // and does not change the result.
        if (!this.setMixedMode(surveyId, descriptor.getRespId(), MIXEDMODE.CAWI)) {
          this.logDetail(LOGLEVEL.ERROR, surveyId, String.format("Couldn't set MixedMode to CAWI (respid:%s)", logindata));
        }
      }
      // Sent mail for CAPI upload if selected.
      if (descriptor != null && descriptor.isSendInfomailOnUpload()) {
        // Defines are split on whitespace after trimming: "a  b" gives [a, b], null gives an empty
        // array, and an empty string gives one empty element.
        String[] caseIds = descriptor.getDefines() == null ? new String[0] : descriptor.getDefines().trim().split("\\s+");
        QuestionnaireView view = this.htmlServer.createCase(null, surveyId, null, id, null, caseIds, descriptor.getWhitelist(), false, false);
        if (view.getScript() == null) {
          this.logDetail(LOGLEVEL.ERROR, surveyId, "Couldn't create dummy interview to send infomail on upload");
        } else {
          SurveyScriptCompiler verwalter = view.getScript();
          try {
            verwalter.loadData(descriptor, null);
            this.logDetail(LOGLEVEL.INFO, surveyId, String.format("Sending infomail: %s", id));
            verwalter.sendInfomail();
            // Records the mail timestamp from the _infomailsentts system variable, which this cast
            // requires to be a SimpleVariable.
            descriptor.setInfomailSentTs(((SimpleVariable) verwalter.getVariable(SYSVARS._infomailsentts.name())).getValueString());
          } catch (Exception ex) {
            verwalter.logError("Couldn't load received CAPI dataset to send infomail");
          }
        }
        // The infomail flag is cleared and the case written back even if the dummy interview or
        // the mail failed, so the mail is not attempted again on a later import.
        this.logDetail(LOGLEVEL.INFO, surveyId, "Removing infomail flag");
        descriptor.disableInfomail(false);
        this.validateDataFile(descriptor);
      }
    } else {
      this.logDetail(LOGLEVEL.INFO, surveyId, String.format("Unzipping failed: %s", archive.getAbsolutePath()));
    }
    return importSuccess;
  }

  @Override
  public final File exportIndexed(SurveyScriptCompiler p, Integer digit_count, String whereClause, List<String> errors) {
    // Validation failures add a message to errors and return null; the checks run in this order so
    // the first failing one decides the message.
    if (digit_count == null) {
      errors.add("Invalid request.");
      return null;
    }

    String ISO_prefix = p.getTablePrefix(digit_count);

    if (DataUtils.isAnyEmpty(ISO_prefix) || DataUtils.isAnyEmpty(whereClause)) {
      errors.add("Invalid request.");
      return null;
    }
    List<String> allFields = p.getTableColumns();
    // whereClause must be one of the compiler's table columns.
    if (!allFields.contains(whereClause)) {
      errors.add("DB table not found.");
      return null;
    }

    File targetFile = this.exporter.exportTable(p, ISO_prefix, whereClause, errors);

    return targetFile;
  }

  @Override
  public final File exportDataset(String surveyId, SurveyScriptCompiler verwalter, List<String> errors) {
    File localStore = null;
    // The compiler is checked before the survey id, so a null compiler reports an unknown
    // interview even for an empty id.
    if (verwalter == null) {
      errors.add("Unknown interview: " + surveyId);
      return null;
    }

    if (DataUtils.isAnyEmpty(surveyId)) {
      errors.add("Request missing paramerter: survey");
      return null;
    }

    DatabaseConnection sDbc = null;
    // The export needs the compiler's connection named DBC_IA; its table name selects the exported
    // table.
    if ((sDbc = verwalter.getDbConnection("DBC_IA")) == null) {
      errors.add("Survey " + surveyId + " missing DatabaseConnection");
      return null;
    }

    localStore = this.exporter.exportIAddresses(surveyId, sDbc.getTableName(), verwalter, errors);

    return localStore;
  }

  @Override
  public final boolean importMedia(InputStream mediaByte, String surveyId, String mediaFolder, String forId, String mediaType, int index) {
    // A null stream is rejected before reaching the case store.
    if (mediaByte == null) {
      return false;
    }

    return this.caseStore.storeMedia(mediaByte, surveyId, mediaFolder, forId, mediaType, index);
  }

  @Override
  public final boolean hasMediaFile(String surveyId, String caseId, String mediaId) {
    // Returns the result of removeMediaBySuffix, which is asked to remove the media matching
    // mediaId for the case.
    return this.caseStore.removeMediaBySuffix(surveyId, caseId, mediaId);
  }

  @Override
  public final boolean isSynced(String surveyId, String mediaFolder, String lfdId) {
    return this.caseStore.mediaExists(surveyId, mediaFolder, lfdId);
  }

  /**
   * Returns the deleted captured media folder.
   */
  @Override
  public final File getMediaFile(String surveyId, MEDIA_TYPE mediaFolder) {
    // Resolves to dataRoot/surveyId/deleted/captured_media/<type name>; the folder is not created
    // here.
    return joinPath(this.dataRoot, surveyId, "deleted", "captured_media", mediaFolder.name());
  }

  /**
   * Returns the captured media folder.
   */
  @Override
  public final File getMediaFolder(String surveyId, MEDIA_TYPE mediaFolder) {
    // Resolves to dataRoot/surveyId/captured_media/<type name>; resetLogin deletes its parent, the
    // whole captured_media folder.
    return joinPath(this.dataRoot, surveyId, "captured_media", mediaFolder.name());
  }

  /**
   * Lists the media files of all cases of the given kind.
   */
  @Override
  public final List<File> listMediaFiles(String surveyId, MEDIA_TYPE folderName, boolean onlyValid) {
    List<File> resultFList = new LinkedList<File>();
    List<DataIdentifier> itemList = null;
    // onlyValid selects the true-flag listing, otherwise the unfiltered one; no cases yields an
    // empty list.
    if ((itemList = onlyValid ? this.listIdentifiers(surveyId) : this.listUnfilteredCases(surveyId)) == null || itemList.isEmpty()) {
      return resultFList;
    }

    for (DataIdentifier item : itemList) {
      // Media files are looked up per case by its lfd.
      resultFList.addAll(this.listMediaFilesByName(surveyId, folderName, item.lfd));
    }

    return resultFList;
  }

  @Override
  public final List<File> listMediaFilesByName(String surveyId, MEDIA_TYPE folderName, String survey_id) {
    return this.caseStore.listMediaFiles(surveyId, folderName, survey_id);
  }

  /**
   * Moves a data or media file into its target folder.
   */
  @Override
  public final void writeDatafile(String config, String surveyId, DatafileDescriptor dataFile, boolean removeAfterupload) {
    String backupFolder = null;
    MEDIA_TYPE folderName = dataFile.getType();
    // Files without a media type are data files. Without removeAfterupload backupFolder stays
    // null, which joinPath skips, so the file lands in dataRoot/config itself; with it, in
    // dataRoot/config/sentdata.
    if (folderName == null) {
      File targetFile = dataFile.getFile();
      if (removeAfterupload) {
        backupFolder = "sentdata";
      }

      this.moveFileTo(config, targetFile, joinPath(this.dataRoot, config, backupFolder));
    } else {
      // Media files go to sentmedia or captured_media, then a folder named after the media type,
      // then one named after surveyId.
      if (removeAfterupload) {
        backupFolder = "sentmedia";
      } else {
        backupFolder = "captured_media";
      }

      this.moveFileTo(config, dataFile.getFile(),
          joinPath(this.dataRoot, config, backupFolder, dataFile.getType().name(), surveyId));
    }
  }

  /**
   * Moves an uploaded log file of a case from <c>log</c> to <c>sentdata/log</c>.
   */
  @Override
  public final void updateLogFileCache(String surveyId, String lfd, String fileName) {
    // Moves dataRoot/surveyId/log/fileName into dataRoot/surveyId/sentdata/log; a missing log file
    // is a silent no-op.
    this.moveFileTo(surveyId, joinPath(this.dataRoot, surveyId, "log", fileName), joinPath(this.dataRoot, surveyId, "sentdata", "log"));
  }

  /**
   * Backs up the current files of a case into the given overrides folder
   * before they are replaced by a download.
   */
  @Override
  public final void addOverrideDir(String surveyId, String respId, File overrideDir) {
    this.caseStore.backupCase(surveyId, respId, overrideDir);
  }

  /**
   * Moves a file into the given directory, replacing an existing file with the
   * same name. Errors are written to the survey log.
   */
  private void moveFileTo(String config, File fromFile, File toDirectory) {
    // A null or missing source is a no-op without logging.
    if (fromFile == null || !fromFile.exists()) {
      return;
    }

    // Each failing step is logged to the survey log and the next step still runs, so the rename is
    // attempted even if the folder could not be created.
    if (!toDirectory.exists()) {
      if (!toDirectory.mkdirs()) {
        this.logDetail(LOGLEVEL.ERROR, config, String.format("Couldn't create %s", toDirectory.getAbsolutePath()));
      }
    }
    File oldFile = joinPath(toDirectory.getAbsolutePath(), fromFile.getName());
    if (oldFile.exists()) {
      if (!oldFile.delete()) {
        this.logDetail(LOGLEVEL.ERROR, config, String.format("Couldn't delete %s", oldFile.getAbsolutePath()));
      }
    }

    // File.renameTo reports failure by returning false, for example when a move across file
    // systems is refused.
    if (!fromFile.renameTo(oldFile)) {
      this.logDetail(LOGLEVEL.ERROR, config, String.format("Couldn't move %s to %s", fromFile.getAbsolutePath(), oldFile.getAbsolutePath()));
    }
  }

  /**
   * Zips the survey folder into the given file, creating its parent folder if
   * needed.
   * 
   * @return true if the zip file exists afterwards, else false
   */
  @Override
  public final boolean copyFiles(File itemFile, String surveyId, FilenameFilter facts, boolean includeFacts) {
    boolean loaded = false;
    boolean folderExists = false;
    File targetFolder = null;
    // A null target zips into the default archive. folderExists records that the parent folder was
    // created here, so only such a folder is removed again after a failed zip.
    if (itemFile == null || (targetFolder = itemFile.getParentFile()).exists()) {
      loaded = true;
    } else if (targetFolder.mkdirs()) {
      folderExists = true;
      loaded = true;
    }

    if (loaded) {
      File zippedFile = this.zipSurveyFolder(itemFile, surveyId, facts, includeFacts);
      loaded = zippedFile != null && zippedFile.exists();
    }

    // delete empty folder
    if (!loaded && folderExists) {
      // File.delete removes a directory only when it is empty.
      targetFolder.delete();
    }

    return loaded;
  }

  /**
   * Zips the survey folder (and optionally its media folder) into the given
   * archive or into a default archive in the license root.
   * 
   * @return the archive or null if the survey folder doesn't exist
   */
  private File zipSurveyFolder(File archive, String config, FilenameFilter facts, boolean includeFacts) {
    File itemFile = null;
    // config is used as the survey folder name below dataRoot; a missing folder or a plain file
    // returns null before an archive is touched.
    if (!(itemFile = new File(this.dataRoot + "/" + config)).exists() || !itemFile.isDirectory()) {
      return null;
    }
    if (archive == null) {
      // The default archive is licenseRoot/<survey>.zip.
      archive = new File(this.licenseRoot + "/" + config + ".zip");
    }

    // An existing archive is deleted first, so a failed run leaves no stale archive in its place.
    if (archive.exists()) {
      archive.delete();
    }

    FileOutputStream outZip = null;
    ZipOutputStream zipOut = null;
    boolean failed = false;
    try {

      outZip = new FileOutputStream(archive);
      zipOut = new ZipOutputStream(outZip);

      // The survey folder's contents are added with an empty entry prefix and filtered by facts.
      FileUtils.addToZip("", itemFile.getAbsolutePath(), zipOut, false, facts);

      /* add media folder to zip */
      if (includeFacts && new File(this.getDisplayName(config)).exists()) {
        FileUtils.addToZip("media", this.getDisplayName(config), zipOut, false, new AcceptAllFilter());
      }

    } catch (Exception ex) {
      failed = true;
      ex.printStackTrace();
    } finally {
      try {
        if (zipOut != null) {
          zipOut.flush();
          zipOut.close();
        }
        if (outZip != null) {
          outZip.close();
        }
      } catch (IOException ex) {
        ex.printStackTrace();
      }
    }
    // A failure during zipping deletes the partial archive and returns null.
    if (failed) {
      archive.delete();
      return null;
    }
    return archive;
  }

  @Override
  public final LineBuffer getSyncState(String surveyId, String loginName) {
    return this.surveyFiles.readTextFile(surveyId, loginName);
  }

  /**
   * @return the data root folder
   */
  @Override
  public final String getServerVersion() {
    return this.dataRoot;
  }

  @Override
  public final int countMedia(String surveyId, String variable) {
    return this.visitCounter.nextCount(variable, surveyId);
  }

  @Override
  public final LinkedList<URL> listUrls() {
    return this.capiStorage.getServerUrls();
  }

  @Override
  public final boolean isArchived(String path) {
    return this.capiStorage.hasServerUrl(path);
  }

  @Override
  public final boolean isExported(String surveyId) {
    return this.backupManager.createBackup(surveyId);
  }

  @Override
  public final Map<String, List<BackupDescriptor>> listBackups() {
    return this.backupManager.listBackups();
  }

  @Override
  public final void storeFile(String surveyId, String respId, File dataFile) {
    this.caseStore.backupCase(surveyId, respId, dataFile);
  }

  @Override
  public final File getBackupFile(String folderName, String surveyId) {
    // The backup archive is named after the survey id with a .zip extension.
    return this.backupManager.archiveFile(folderName, surveyId + ".zip");
  }

  @Override
  public final boolean finishProgress(Progress tracker, File localFile, String userName) {
    return this.finishProgressWith(tracker, localFile, userName, false);
  }

  /**
   * Unzips the given archive into the data root and moves a contained media
   * folder into place. Optionally backs up an existing survey first.
   * 
   * @return true if the archive was restored, else false
   */
  @Override
  public final boolean finishProgressWith(Progress tracker, File localFile, String userName, boolean backup) {
    // userName is used as the survey folder name below dataRoot and below the unzipped media
    // folder.
    if (!localFile.exists()) {
      return false;
    }

    // A backup is made only when requested and the survey folder already exists; a failed backup
    // aborts before anything is unzipped.
    if (backup && new File(this.dataRoot + "/" + userName).exists()) {
      if (!this.isExported(userName)) {
        this.logMessage(LOGLEVEL.WARNING, "Couldn't create backup " + localFile.getAbsolutePath());
        return false;
      }
    }

    try {
      File surveysFolder = new File(this.dataRoot);
      // The archive is unzipped into dataRoot and deleted afterwards whether or not unzipping
      // succeeded; a failed delete is only logged.
      if (!CapiRequestHandler.unzipFile(localFile.getAbsolutePath(), surveysFolder.getAbsolutePath(), tracker)) {
        this.logMessage(LOGLEVEL.WARNING, "Couldn't unzip " + localFile.getAbsolutePath());
        if (!localFile.delete()) {
          this.logMessage(LOGLEVEL.WARNING, "Couldn't delete " + localFile.getAbsolutePath());
        }
        return false;
      }

      if (!localFile.delete()) {
        this.logMessage(LOGLEVEL.WARNING, "Couldn't delete " + localFile.getAbsolutePath());
      }

      File newMedia = null;
      /*
       * Create media environment if found
       */
      if ((newMedia = new File(surveysFolder.getAbsolutePath() + "/media/" + userName)).exists()) {
        File oldMedia = null;
        File backup_folder = null;

        oldMedia = new File(this.sessionStore.resolvePath(userName));
        backup_folder = oldMedia;
        // Appends "_" and the current milliseconds until the name is free; the old media folder is
        // renamed there and then deleted before the new media is copied in.
        while (backup_folder.exists()) {
          backup_folder = new File(backup_folder.getAbsolutePath() + "_" + new Date().getTime());
        }

        oldMedia.renameTo(backup_folder);
        FileUtils.deleteFolder(backup_folder);
        FileUtils.copyFolder(newMedia, oldMedia, new LineBuffer());

        /*
         * Remove media folder
         */
        FileUtils.deleteFolder(new File(surveysFolder.getAbsolutePath() + "/media"));
      }
    } catch (Exception ex) {
      ex.printStackTrace();
      return false;
    }
    return true;
  }

  @Override
  public final void setLoginDetail(String survey, String fileName, LineBuffer data, String charset) {
    try {
      // Writes dataRoot/survey/fileName in the given charset; failures are only printed.
      String targetFileName = this.dataRoot + "/" + survey + "/" + fileName;
      data.saveFileEncoded(targetFileName, charset);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public final LineBuffer findLoginByDetail(String survey, String fileName, String charset) {
    // Returns a buffer in every case, so callers cannot tell a missing file from an empty one by a
    // null.
    LineBuffer hashContent = new LineBuffer();
    String targetFileName = this.dataRoot + "/" + survey + "/" + fileName;
    hashContent.loadFile(targetFileName, charset);
    return hashContent;
  }

  @Override
  public final boolean isReady() {
    // Reports whether licenseRoot/key.lic exists; getVersion reads the first line of the same
    // file.
    return new File(this.licenseRoot + "/key.lic").exists();
  }

  @Override
  public final String getVersion() {
    File versionFile = new File(this.licenseRoot + "/key.lic");
    String serverVersion = null;
    BufferedReader reader = null;
    try {
      // Any failure, including a missing file, leaves null; the close in finally is wrapped, so a
      // reader that was never opened does not escape as an exception.
      reader = new BufferedReader(new FileReader(versionFile));
      serverVersion = reader.readLine();
    } catch (Exception ignore) {} finally {
      try {
        reader.close();
      } catch (Exception ignore) {}
    }
    return serverVersion;
  }

  @Override
  public final File getLocalFile(String suffix) {
    File download_folder = joinPath(this.tmpRoot, "tmp_download");
    if (!download_folder.exists()) {
      // A failed folder creation is only logged; the file path is returned anyway.
      if (!download_folder.mkdirs()) {
        this.logMessage(LOGLEVEL.ERROR, "Couldn't create " + download_folder.getAbsolutePath());
      }
    }
    // Names consist of eight date digits, "_", six time digits and the suffix, so two calls within
    // one second with the same suffix return the same path. The file itself is not created.
    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
    File localTarget = joinPath(this.tmpRoot, "tmp_download", sdf.format(new Date()) + suffix);

    return localTarget;
  }

  @Override
  public final File exportDataFile(SurveyScriptCompiler verwalter, Ressources.DATAFILEFORMAT target, boolean importRequested, boolean shuffle,
      String delimiter, String[] codes, String[] caseIds, String dialect, boolean exportColumns, List<String> errors) {
    File targetFile = this.dataFiles.buildDataFile(verwalter, target, importRequested, shuffle, delimiter, codes, caseIds, dialect,
        exportColumns, errors);
    return targetFile;
  }

  /**
   * Gets the root folder to download files
   * 
   * @return download folder
   */
  @Override
  public final File getRootFolder() {

    // Same folder that getLocalFile uses; it is not created here.
    File folder = joinPath(this.tmpRoot, "tmp_download");
    return folder;
  }

  @Override
  public final List<OpenMediaExportTag> listExportTags(String surveyId) {
    return this.dataFiles.loadExportTags(surveyId);
  }

  /**
   * @return the column map of the survey or null if none exists
   */
  @Override
  public final Colmap getColumnMap(String surveyId) {
    LineBuffer colbuffer;
    Colmap colmap = null;
    // A missing or empty column map buffer yields null; reportProgressDetail stops with an error
    // in that case.
    if (!((colbuffer = this.dataFiles.loadColmap(surveyId)) == null || colbuffer.isEmpty())) {
      colmap = new Colmap(colbuffer);
    }
    return colmap;
  }

  @Override
  public final void saveVarIncSettings(String surveyId, VarIncSettings settings) {
    this.dataFiles.saveVarIncSettings(surveyId, settings);
  }

  @Override
  public final VarIncSettings loadVarIncSettings(String surveyId) {
    // The loaded settings are refreshed with the current varinc state and a rebuilt lrs list,
    // whose first entry is the original-script label.
    VarIncSettings settings = this.dataFiles.loadVarIncSettings(surveyId);
    settings.init();
    settings.setVarIncExists(this.dataFiles.hasVarInc(surveyId));
    settings.setVarIncLastModified(this.dataFiles.varIncModified(surveyId));
    settings.clearLrsFiles();
    settings.addLrsFile(Ressources.resourceMap.getText("LABEL_ORIGINALSCRIPT"));
    LineBuffer buffer = this.loadLoginByName(surveyId);
    buffer.rewind();
    while (buffer.hasNext()) {
      String line = buffer.next();
      // Matching ignores case after lower-casing with the German locale, so "Main.LRS" is listed
      // as well.
      if (line.toLowerCase(Locale.GERMANY).endsWith(".lrs")) {
        settings.addLrsFile(line);
      }
    }
    return settings;
  }

  @Override
  public final Date getColmapLastModified(String surveyId) {
    return this.dataFiles.colmapModified(surveyId);
  }

  @Override
  public final LineBuffer loadVarInc(String surveyId) {
    return this.dataFiles.loadVarInc(surveyId);
  }

  @Override
  public final void setSessionValue(MessageReporter reporter, String loginName, String surveyId) {
    // Same store call as loadDatalist with the reporter passed instead of the sink.
    this.surveyFiles.loadDatalist(reporter, null, loginName, surveyId);
  }

  @Override
  public final Datalist loadDatalist(Datalists sink, String loginName, String surveyId) {
    return this.surveyFiles.loadDatalist(null, sink, loginName, surveyId);
  }

  @Override
  public final List<String> readLines(File file, String surveyId, String charset) {
    // Null for a missing file or a failed load, otherwise the lines as a list.
    if (!file.exists()) {
      return null;
    }

    LineBuffer buffer = new LineBuffer();
    String chachedCharset = charset;
    // An empty charset triggers detection of the file's encoding before loading.
    if (DataUtils.isAnyEmpty(chachedCharset)) {
      chachedCharset = MessageReporter.detectFileEncoding(file);
    }

    synchronized (this.monitor) {
      try {
        buffer.loadFileFiltered(file.getAbsolutePath(), chachedCharset, surveyId);
      } catch (Exception e) {
        buffer = null;
      }
    }

    if (buffer == null) {
      return null;
    }

    return buffer.toList();
  }

  @Override
  public final ElementList exportElements(String surveyId, String itemName) {
    File itemFile = joinPath(this.dataRoot, surveyId, "text", itemName);
    if (!itemFile.exists()) {
      return null;
    }

    ElementList elements = null;
    try {
      // The file is read as JSON in ISO8859_1; a missing file or an IOException yields null.
      elements = FileUtils.readJson(itemFile, ElementList.class, "ISO8859_1");
    } catch (IOException e) {
      e.printStackTrace();
    }

    return elements;

  }

  @Override
  public final void reportProgress(String surveyId, Progress progress, List<String> errors) {
    // Existing data files are deleted first; the incremental update then builds from whatever
    // state remains.
    this.dataFiles.deleteDataFiles(surveyId, errors);
    this.reportProgressDetail(surveyId, progress, errors);
  }

  /**
   * Updates the complete and break data files with new, changed and removed
   * cases.
   */
  @Override
  public final void reportProgressDetail(String surveyId, Progress progress, List<String> errors) {
    Colmap colmap;
    // Without a column map the progress is removed and the method returns before taking fileLock.
    if ((colmap = this.getColumnMap(surveyId)) == null) {
      errors.add(Ressources.resourceMap.getText("ERR_CREATE_DATA_NO_COLMAP"));
      this.htmlServer.removeProgress(progress);
      return;
    }
    this.fileLock.lock();
    try {

      // A view of the survey is created only to obtain the script's export mappings.
      QuestionnaireView dtask = this.htmlServer.createView(null, surveyId, null, null, false);
      Map<String, String> exportMappings = dtask.getScript().getExportMappings();

      this.dataFiles.createEmptyDataFiles(surveyId, errors);

      List<DataIdentifier> caseList = new LinkedList<DataIdentifier>();
      Set<DataIdentifier> updatedList = new HashSet<DataIdentifier>();
      Set<Long> deletedList = new HashSet<Long>();

      /*
       * scan existing complete records for new and updated cases
       */
      HashMap<Long, Long> processedCases = this.dataFiles.loadProcessedCases(surveyId, Ressources.DATAFILETYPE.CMPL);
      for (DataIdentifier dataIdentifier : this.listIdentifiers(surveyId)) {
        // lfd values must be numeric; a non-numeric one throws and ends the whole refresh through
        // the outer catch.
        long lId = Long.parseLong(dataIdentifier.lfd);
        if (!processedCases.containsKey(lId)) {
          if (this.caseStore.caseFileExists(surveyId, dataIdentifier)) {
            caseList.add(dataIdentifier);
            processedCases.put(lId, dataIdentifier.getLastModified());
          }
        } else {
          // A newer case is rewritten: with 17 recorded at 1000 and the case now at 1500, lfd 17
          // is queued as updated and recorded as 1500.
          if (processedCases.get(lId) < dataIdentifier.getLastModified()) {
            updatedList.add(dataIdentifier);
            processedCases.put(lId, dataIdentifier.getLastModified());
          }
        }
      }

      progress.setMessage(Ressources.resourceMap.getText("DATAEXPORT_REFRESH_1"));
      progress.setPercent(0);
      this.dataFiles.writeBaseCsv(surveyId, exportMappings, caseList, colmap, Ressources.DATAFILETYPE.CMPL, progress, errors);

      caseList.clear();
      // Updated cases first have their old rows removed; only those whose file still exists are
      // written again.
      for (DataIdentifier dataIdentifier : updatedList) {
        try {
          deletedList.add(Long.parseLong(dataIdentifier.lfd));
        } catch (NumberFormatException e) {
          e.printStackTrace();
        }
      }
      try {
        this.dataFiles.removeCasesFromData(surveyId, deletedList, Ressources.DATAFILETYPE.CMPL, colmap);
        for (DataIdentifier i : updatedList) {
          if (this.caseStore.caseFileExists(surveyId, i)) {
            caseList.add(i);
          }
        }
        progress.setMessage(Ressources.resourceMap.getText("DATAEXPORT_REFRESH_2"));
        progress.setPercent(0);
        this.dataFiles.writeBaseCsv(surveyId, exportMappings, caseList, colmap, Ressources.DATAFILETYPE.CMPL, progress, errors);

        // Recorded lfds no longer listed and not held by a running interview in the registry are
        // removed from the file and from the map; lfd 17 absent from the listing with no interview
        // is dropped.
        Map<String, DataIdentifier> brMap = this.mapCasesByRespid(surveyId);
        deletedList.clear();
        for (long dKey : processedCases.keySet()) {
          if (!brMap.containsKey(String.valueOf(dKey))
              && this.htmlServer.getInterviewRegistry().findInterview(surveyId, String.valueOf(dKey), null) == null) {
            deletedList.add(dKey);
          }
        }

        progress.setMessage(Ressources.resourceMap.getText("DATAEXPORT_REFRESH_3"));
        progress.setPercent(null);
        this.dataFiles.removeCasesFromData(surveyId, deletedList, Ressources.DATAFILETYPE.CMPL, colmap);

        for (long deletedKey : deletedList) {
          processedCases.remove(deletedKey);
        }

        // The map is saved only when the removal steps did not throw an IOException.
        this.dataFiles.saveProcessedCases(surveyId, Ressources.DATAFILETYPE.CMPL, processedCases);

      } catch (IOException e) {
        e.printStackTrace();
      }

      /***********************************************************************
       * Brutto Phase
       **********************************************************************/

      updatedList.clear();
      deletedList.clear();
      caseList.clear();

      // The break phase repeats the same scan over the unfiltered listing, with its own recorded
      // map.
      HashMap<Long, Long> processedBreakCases = this.dataFiles.loadProcessedCases(surveyId, Ressources.DATAFILETYPE.BRK);
      for (DataIdentifier i : this.listUnfilteredCases(surveyId)) {
        long lId = Long.parseLong(i.lfd);
        if (!processedBreakCases.containsKey(lId)) {
          if (this.caseStore.caseFileExists(surveyId, i)) {
            caseList.add(i);
            processedBreakCases.put(lId, i.getLastModified());
          }
        } else {
          if (processedBreakCases.get(lId) < i.getLastModified()) {
            updatedList.add(i);
            processedBreakCases.put(lId, i.getLastModified());
          }
        }
      }

      // complete cases are removed from the break data
      for (long lfdId : processedCases.keySet()) {
        if (processedBreakCases.containsKey(lfdId)) {
          processedBreakCases.remove(lfdId);
        }
      }

      progress.setMessage(Ressources.resourceMap.getText("DATAEXPORT_REFRESH_4"));
      progress.setPercent(0);
      this.dataFiles.writeBaseCsv(surveyId, exportMappings, caseList, colmap, Ressources.DATAFILETYPE.BRK, progress, errors);

      caseList.clear();
      // Starts from every complete lfd, then adds the updated break cases, so one removal pass
      // clears both.
      deletedList.addAll(processedCases.keySet());
      for (DataIdentifier i : updatedList) {
        try {
          deletedList.add(Long.parseLong(i.lfd));
        } catch (NumberFormatException e) {
          e.printStackTrace();
        }
      }

      try {
        this.dataFiles.removeCasesFromData(surveyId, deletedList, Ressources.DATAFILETYPE.BRK, colmap);
        for (DataIdentifier i : updatedList) {
          if (this.caseStore.caseFileExists(surveyId, i)) {
            caseList.add(i);
          }
        }
        progress.setMessage(Ressources.resourceMap.getText("DATAEXPORT_REFRESH_5"));
        progress.setPercent(0);
        this.dataFiles.writeBaseCsv(surveyId, exportMappings, caseList, colmap, Ressources.DATAFILETYPE.BRK, progress, errors);

        Map<String, DataIdentifier> sessionMap = this.mapCasesByLfd(surveyId);
        deletedList.clear();
        for (long dKey : processedBreakCases.keySet()) {
          if (!sessionMap.containsKey(String.valueOf(dKey))
              && this.htmlServer.getInterviewRegistry().findInterview(surveyId, String.valueOf(dKey), null) == null) {
            deletedList.add(dKey);
          }
        }

        progress.setMessage(Ressources.resourceMap.getText("DATAEXPORT_REFRESH_6"));
        progress.setPercent(null);
        this.dataFiles.removeCasesFromData(surveyId, deletedList, Ressources.DATAFILETYPE.BRK, colmap);

        for (long deletedKey : deletedList) {
          processedBreakCases.remove(deletedKey);
        }

        this.dataFiles.saveProcessedCases(surveyId, Ressources.DATAFILETYPE.BRK, processedBreakCases);

      } catch (IOException e) {
        e.printStackTrace();
      }

      /***********************************************************************
       * End Brutto Phase
       **********************************************************************/
    } catch (Exception ex) {
      ex.printStackTrace();
    } finally {
      // Runs on every path after the colmap check, so the lock is released and the progress is
      // removed from the server even when an exception ends the refresh early.
      this.fileLock.unlock();
      this.htmlServer.removeProgress(progress);
    }
  }

  @Override
  public final boolean isSurveyLocked(String surveyId, String filePath, String templateName) {
    // Each step depends on the previous one; the first step that fails yields false.
    File targetFile = this.dataFiles.prepareExportDir(surveyId, filePath);
    if (targetFile == null) {
      return false;
    }

    if (!this.archiveManager.loadArchive(targetFile)) {
      return false;
    }

    if (!this.archiveManager.applyTemplate(surveyId, filePath, templateName)) {
      return false;
    }

    return true;
  }

  @Override
  public final void flushCaches() {
    this.archiveManager.clearCache();
  }

  @Override
  public final File getConfigFile(String part) {
    return this.archiveManager.getConfigFile(part);
  }

  @Override
  public final File getArchiveResultFile(String token) {
    return this.archiveManager.getResultFile(token);
  }

  @Override
  public final void discardLiveTabsData(String uuid) {
    this.archiveManager.discard(uuid);
  }

  @Override
  public final boolean isValidSurvey(String surveyId) {
    return this.archiveManager.isValidSurvey(surveyId);
  }

  /**
   * @return true if the lock file exists, else false
   */
  @Override
  public final boolean isOnline() {
    // Without a configured lock file the server is reported offline.
    if (this.lockFile == null) {
      return false;
    }
    return this.lockFile.exists();
  }

  @Override
  public final File writeFileList(String surveyId, List<String> errors) {
    // The exportspss.tab template from licenseRoot/gtc is handed to the data store before the SPSS
    // export.
    File templateFile = joinPath(this.licenseRoot, "gtc", "exportspss.tab");
    this.dataFiles.storeSpssTab(surveyId, templateFile);
    return this.dataFiles.exportSpss(this, surveyId, errors);
  }

  @Override
  public final File exportGtcResult(String surveyId, File codeFile, GTC_RESULT errors, List<String> reporter) {
    // Uses the a.tab template from licenseRoot/gtc before generating the result.
    File templateFile = joinPath(this.licenseRoot, "gtc", "a.tab");
    this.dataFiles.storeAnalysisTab(surveyId, templateFile);
    return this.dataFiles.generateGtcResult(surveyId, codeFile, errors, reporter);
  }

  @Override
  public final List<GTC_RESULT> runGtcCheck(String surveyId, File codeFile, Progress tracker, List<String> reporter) {
    // Refreshes the data files first, which takes fileLock and removes the tracker from the server
    // when done, then stores the a.tab template and detects results.
    this.reportProgressDetail(surveyId, tracker, reporter);
    File templateFile = joinPath(this.licenseRoot, "gtc", "a.tab");
    this.dataFiles.storeAnalysisTab(surveyId, templateFile);
    List<GTC_RESULT> result = this.dataFiles.detectGtcResults(codeFile, reporter);
    return result;
  }

  /**
   * Runs the robot capture for the survey and zips its output together with
   * the robot log.
   * 
   * @return the zip archive or null on failure
   */
  @Override
  public final File exportRange(String surveyId, File codeFile, int size, int rect) {
    File rankingFile = new File(codeFile.getAbsolutePath() + ".zip");
    File errorFile = new File(this.robotRoot + "/robot.log");
    Process worker = null;
    boolean rejected = false;
    try {
      // Starts a separate JVM for robot.jar with robotRoot, the "capture" command, survey id, code
      // file, size and rect as arguments; "java" must be resolvable as a command.
      String[] args = new String[] { "java", "-jar", this.robotRoot + "/robot.jar", this.robotRoot, "capture", surveyId, codeFile.getAbsolutePath(), String.valueOf(size), String.valueOf(rect) };
      ProcessBuilder builder = new ProcessBuilder(args);
      worker = builder.start();

      // Both output streams are drained on their own threads so the child process does not stall
      // on a full pipe while waitFor blocks.
      new StreamPrinter(worker.getErrorStream(), "ERROR").start();
      new StreamPrinter(worker.getInputStream(), "OUTPUT").start();

      // A non-zero exit code yields null without zipping.
      if (worker.waitFor() != 0) {
        rejected = true;
      } else {
        FileOutputStream outZip = null;
        ZipOutputStream zipOut = null;
        try {

          outZip = new FileOutputStream(rankingFile);
          zipOut = new ZipOutputStream(outZip);

          // The code file and robot.log are each added only if present, so the archive may hold
          // one, both or neither.
          if (codeFile.exists()) {
            FileUtils.addToZip("", codeFile.getAbsolutePath(), zipOut, false, null);
          }

          if (errorFile.exists()) {
            FileUtils.addToZip("", errorFile.getAbsolutePath(), zipOut, false, null);
          }

          zipOut.flush();
          zipOut.close();
          outZip.close();

        } catch (Exception ex) {
          rejected = true;
          ex.printStackTrace();
        } finally {
          // The code file is deleted after zipping whether or not zipping succeeded.
          if (codeFile.exists()) {
            FileUtils.deleteFolder(codeFile);
          }
          try {
            if (zipOut != null) {
              zipOut.close();
            }
            if (outZip != null) {
              outZip.close();
            }
          } catch (IOException ignore) {
            ignore.printStackTrace();
          }
        }
      }
    } catch (IOException ignore) {
      rejected = true;
      ignore.printStackTrace();
    } catch (InterruptedException e) {
      rejected = true;
      e.printStackTrace();
    }

    if (rejected) {
      return null;
    }
    return rankingFile;
  }

  /**
   * Loads the license information, creating a new one if none exists or the
   * stored fingerprint doesn't match this system.
   * 
   * @return the license information or null on an IO error
   */
  @Override
  public final LicenseInformation getLicenseInfo() {
    // A missing registration file creates new information; an existing one is kept only if its
    // stored fingerprint matches this system.
    File registered = joinPath(this.licenseRoot, "gessqid.sys");

    try {
      if (!registered.exists()) {
        this.logMessage(LOGLEVEL.INFO, "| created!");
        LicenseInformation entry = new LicenseInformation();
        entry.systemUUID = UUID.randomUUID().toString();
        entry.oshiFingerprint = LatexTableBuilder.getHardwareId();
        this.setLicenseInfo(entry);
        return entry;
      }

      // An IOException here ends in the catch below and returns null.
      LicenseInformation entry = FileUtils.loadObject(registered, LicenseInformation.class, "UTF-8", true);
      String systemId = LatexTableBuilder.getHardwareId();
      /*
       * Two null values are equal as well !
       */
      boolean isMatch = DataUtils.isAnyEmpty(systemId) && DataUtils.isAnyEmpty(entry.oshiFingerprint) ? true
          : (DataUtils.isAnyEmpty(systemId, entry.oshiFingerprint) ? false : entry.oshiFingerprint.equals(systemId));
      if (isMatch) {
        return entry;
      }

      this.logMessage(LOGLEVEL.INFO, "| found, but invalid!");
      this.logMessage(LOGLEVEL.INFO, "| rebuilding configuration");
      // A mismatch replaces the stored information with a new random UUID and the current hardware
      // id. Save errors are only printed, so the returned object may not be persisted.
      LicenseInformation buffer = new LicenseInformation();
      buffer.systemUUID = UUID.randomUUID().toString();
      buffer.oshiFingerprint = LatexTableBuilder.getHardwareId();
      this.setLicenseInfo(buffer);
      return buffer;
    } catch (IOException e) {
      e.printStackTrace();
    }

    return null;
  }

  /**
   * Stores the global license information
   * 
   * @param info
   *          the information to store
   */
  @Override
  public final void setLicenseInfo(LicenseInformation info) {
    // Null information is ignored and nothing is written.
    if (info == null) {
      return;
    }

    File registered = joinPath(this.licenseRoot, "gessqid.sys");
    try {
      FileUtils.saveObject(registered, info, "UTF-8", true);
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Concatenates the given path parts with "/"; empty parts are skipped.
   * 
   * @param namParts
   *          the path parts
   * @return the complete file path or null if no parts are given
   */
  public static File joinPath(String... namParts) {
    // Null and empty parts after the first are skipped: ("/d", "s1", null, "text") gives
    // /d/s1/text.
    if (namParts.length == 0) {
      return null;
    }

    String path = namParts[0];
    for (int i = 1; i < namParts.length; i++) {
      // If the first part is null or empty, every later part is skipped: an empty first part gives
      // File(""), and a null first part makes new File throw NullPointerException.
      if (path == null || path.length() <= 0) {
        continue;
      }

      if (namParts[i] == null || namParts[i].length() <= 0) {
        continue;
      }

      path += "/" + namParts[i];
    }
    return new File(path);
  }

  @Override
  public final FolderSnapshot snapshotFolder(String surveyId) {
    return this.surveyFiles.takeSnapshot(surveyId);
  }

  @Override
  public final boolean restoreSnapshot(FolderSnapshot snapshot) {
    // Only reports whether surveyFiles finds the snapshot unchanged; no files are restored by this
    // call.
    return this.surveyFiles.isSnapshotUnchanged(snapshot);
  }

}
