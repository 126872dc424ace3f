/*
 * Declares one abstract contract for storage and file work around surveys: survey folders and
 * settings, login records, data files and identifiers, quotas, media, logs, exports, backups and
 * folder snapshots. It holds no state and has no method bodies. Callers keep a RessourceAccess
 * reference and reach storage only through these calls, as RessourceMap does for logging. A String
 * survey id is the key parameter of many calls. Results come back as File handles, LineBuffer or
 * LoginID values, model objects from the json packages, or boolean flags, and the declarations
 * themselves enforce no call order.
 */
package quabedex.base;

import de.jalvivan.q.capi.model.CapiSettings;
import de.jalvivan.q.capi.model.UploadEntry;
import de.jalvivan.q.usage.model.Company;

import java.io.File;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import quabedex.base.enums.GTC_RESULT;
import quabedex.base.enums.IDSTATE;
import quabedex.base.enums.LOGLEVEL;
import quabedex.base.enums.MEDIA_TYPE;
import quabedex.base.enums.MIXEDMODE;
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
import quabedex.base.log.ServerLogEntry;
import quabedex.base.log.SurveyLogEntry;
import quabedex.base.misc.FolderSnapshot;
import quabedex.base.misc.LicenseInformation;
import quabedex.html.server.Datalist;
import quabedex.html.server.Datalists;

/**
 * All methods are implicitly public and abstract, with no default bodies, so every implementation
 * must supply each one or be declared abstract itself.
 */
public interface RessourceAccess {

	/**
	 * There are two ways to load a login by LoginID, and both yield a LineBuffer; the second
	 * differs only by its buildFlaggedMap switch, so callers pick one by whether they need that
	 * flag.
	 */
	LineBuffer loadLogin(LoginID loginId);

	LineBuffer loadLoginFlagged(LoginID loginId, boolean buildFlaggedMap);

	List<SurveySettings> listSurveySettings();

	/**
	 * A java.io.File is only a path handle, so holding one does not by itself prove the folder
	 * exists; check it before reading from it.
	 */
	File getSurveyFolder(String surveyId);

	/**
	 * Mutators are split: some, like storeValues, return a boolean result to test, while others,
	 * like setDataSize, return void and give the caller nothing to check.
	 */
	boolean storeValues(String surveyId, List<String> list);

	boolean unlockSurvey(String surveyId);

	boolean existsSurvey(String surveyId);

	boolean saveCatiSettings(String surveyId, CatiSettings settings);

	boolean saveSurveySettings(String surveyId, SurveySettings pConfig);

	SurveySettings loadSurveySettings(String surveyId);

	boolean saveReportingConfig(String surveyId, ReportingConfig pConfig);

	ReportingConfig loadReportingConfig(String surveyId);

	ReportingUserFilter loadReportingUserFilter(String surveyId, String vardef);

	boolean saveReportingUserFilter(String surveyId, String vardef, ReportingUserFilter filter);

	File getReportFile(String surveyId, String respId);

	boolean removeReportFile(String command, String surveyId);

	SurveyOrder loadSurveyOrder();

	CapiSettings loadCapiSettings();

	boolean saveCapiSettings(CapiSettings settings);

	/**
	 * openDataSession returns a DataTokenProvider and also takes a preloadVars array, while
	 * openSession returns a TokenProvider; both need a MessageReporter alongside the survey id.
	 */
	DataTokenProvider openDataSession(String surveyId, MessageReporter reporter, String[] preloadVars);

	TokenProvider openSession(String surveyId, MessageReporter reporter);

	void applyRecordUpdate(SurveyInfo cDesc, boolean locked);

	/**
	 * getDataSize and setDataSize exchange a long, so sizes beyond the int range fit.
	 */
	long getDataSize(String surveyId);

	void setDataSize(String surveyId, long value);

	/**
	 * FilenameFilter is the java.io callback whose accept(File dir, String name) returns true for
	 * each name to keep, so callers pass the selection rule in as an object.
	 */
	List<File> listFiles(String surveyId, FilenameFilter filter);

	boolean uploadFile(String surveyId, InputStream stream, String fileName);

	void putEntry(String surveyId, ScriptCommand2 entry);

	void updateValue(String surveyId, String fileName);

	void appendLogRequest(LogRequest log);

	void setStringList(String surveyId, String g, List<String> list);

	List<String> listNames(String surveyId);

	void recordEvent(String surveyId, String lfdItem, String lfdSet);

	File buildArchive(String surveyId, String respId, List<String> surveyList);

	File buildExport(String surveyId, String respId, String caseId, List<String> surveyList);

	void setValue(String s, String item, String id);

	/**
	 * Three logging calls take a LOGLEVEL first: logMessage with plain text, logWithSource adding
	 * a SurveyScriptCompiler, and logDetail adding a survey id.
	 */
	void logMessage(LOGLEVEL dev, String msg);

	File getLogDirectory();

	List<ServerLogEntry> listServerLogs();

	void logWithSource(LOGLEVEL dev, SurveyScriptCompiler verwalter, String msg);

	void logDetail(LOGLEVEL level, String surveyId, String message);

	File getLocalFile(String suffix);

	List<SurveyLogEntry> listSurveyLogs(String surveyId);

	/**
	 * Returns the concrete LinkedList rather than List, so callers can use its Deque operations,
	 * such as removeFirst or peekLast, directly; the same holds for the other listers below that
	 * return LinkedList.
	 */
	LinkedList<Reference> listRecords(String surveyId);

	LineBuffer findLogin(String surveyId, String loginName);

	SurveyInfo openDataFile(String surveyId, String respId, String interviewerId, boolean onCreate, boolean includeAllFiles);

	SurveyInfo openFile(String surveyId, String respId, boolean loadDeleted);

	SurveyInfo getDataFile(String surveyId, String respId);

	SurveyInfo findDataFile(String surveyId, DataIdentifier identifier);

	File packFiles(String surveyId, String contentType, List<File> uploadFiles);

	boolean importFile(String logindata, String surveyId, String id, File archive);

	LinkedList<String> listValues(String surveyId, String caseId);

	LinkedList<ScriptCommand2> listEntries(String surveyId);

	LinkedList<DataIdentifier> listIdentifiers(String surveyId);

	LinkedList<DataIdentifier> listDataIdentifiers(String surveyId);

	LinkedList<DataIdentifier> listIdentifiersFor(String surveyId, String kind);

	LinkedList<DataIdentifier> listUnusedIdentifiers(String surveyId);

	/**
	 * mapIdentifiers and mapIdentifiersFiltered both key DataIdentifier values by String; the
	 * filtered form adds a byRespId switch.
	 */
	Map<String, DataIdentifier> mapIdentifiers(String surveyId);

	Map<String, DataIdentifier> mapIdentifiersFiltered(String surveyId, boolean byRespId);

	/**
	 * The String... tag parameter accepts no tags, several tags or an existing String array; the
	 * implementation always receives an array, empty when no tags were passed, and null only if a
	 * caller explicitly passes a null array.
	 */
	void addTags(String surveyId, String... tag);

	void removeTags(String surveyId, String... tag);

	int countRecords(String surveyId, String tag);

	int countMedia(String surveyId, String variable);

	Dimensions loadStatus(String surveyId);

	void attachLogin(String surveyId, String loginName, LineBuffer loginId);

	LinkedList<QuotaEntity> listQuotas(String surveyId, String user);

	LinkedList<QuotaEntity> listAllQuotas(String surveyId);

	LineBuffer loadLoginByKey(String filename);

	boolean storeBytes(String loginName, String surveyId, byte[] data);

	boolean assignLogin(String surveyId, String caseId, LineBuffer loginId, String loginName);

	List<Feedback> listFeedback(String surveyId);

	boolean saveFeedbackFile(Feedback dataExportDescriptor, InputStream fileStream);

	boolean checkSpace(String surveyId, long maxMb, boolean streamIncluded, String username);

	boolean exportTo(String surveyId, String fileName, OutputStream mailTag);

	void resetCounters(String userName);

	boolean registerCompany(Company company);

	String getDisplayName(String surveyId);

	LineBuffer loadLoginByName(String loginName);

	void writeBytes(String content, String surveyId, byte[] bytes);

	boolean checkLogin(String surveyId, String note, String newname, LoginID loginId);

	LoginID findLoginId(String loginId);

	LoginID createBackupLogin(String surveyId, String fileName, String caseList);

	/**
	 * Five methods return IDUploadResult and differ by their input: uploadIds takes a list of
	 * IDEntry objects, importIds a count, importIdRange numeric bounds, importIdStream an
	 * InputStream, and importIdGroups a String array with a map of String arrays.
	 */
	IDUploadResult uploadIds(List<IDEntry> ids, String surveyId, boolean shuffle);

	void purgeSurvey(String s);

	void setEnabled(String s, String t, boolean active);

	boolean setProperties(String s, Map<String, String> properties);

	boolean setMixedMode(String s, String respId, MIXEDMODE mixedMode);

	boolean setMixedModes(String s, Map<String, MIXEDMODE> modes);

	boolean isValidId(String respId, String value, String pwd);

	boolean setIdState(String surveyId, String value, IDSTATE newState);

	IdChangeSet createIdEntry(String surveyId, String value, IDSTATE validStates, String respId, MIXEDMODE mixedMode, String interviewer);

	boolean hasIdEntry(String surveyId, String respId, String interviewer);

	IDUploadResult importIds(String surveyId, int countNewRecords);

	/**
	 * The range bounds are long while addSum is an int, so bounds above Integer.MAX_VALUE fit but
	 * addSum cannot exceed it.
	 */
	IDUploadResult importIdRange(String s, int addSum, long range_start, long range_end);

	IDUploadResult importIdStream(InputStream stream, String surveyId, boolean usePrefix, boolean shuffle);

	IDUploadResult importIdGroups(String surveyId, String[] file, Map<String, String[]> work, int overwrite);

	boolean setIdAttributes(String surveyId, Map<String, Map<String, String>> rows);

	void removeAll(String companyName);

	boolean removeIds(String surveyId, Set<String> respIds);

	/**
	 * getAttributeMap yields one flat String-to-String map for a single respId, whereas
	 * getIdAttributeMap yields nested maps and takes a usedKeys set; setIdAttributes accepts that
	 * same nested shape.
	 */
	Map<String, String> getAttributeMap(String surveyId, String respId);

	Map<String, Map<String, String>> getIdAttributeMap(String surveyId, Set<String> usedKeys);

	String[] listHeaders(String surveyId);

	/**
	 * setLoginQuotas and addLoginQuotas share one signature: a LoginID, a survey id and a
	 * String-to-QuotaEntity map. Swapping one for the other still compiles, so choose by name with
	 * care.
	 */
	void setLoginQuotas(LoginID loginId, String surveyId, Map<String, QuotaEntity> quotaMap);

	void addLoginQuotas(LoginID loginId, String surveyId, Map<String, QuotaEntity> quotaMap);

	void addLoginToSurvey(LoginID loginId, String surveyId);

	void addLoginEntry(LoginID loginId, String surveyId, LineBuffer quotaMap);

	void removeLoginFromSurvey(LoginID loginId, String surveyId);

	LineBuffer findLoginByKey(String filename);

	void clearIds(String surveyId);

	void resetLogin(LoginID loginId, String surveyId);

	void resetAll(String surveyId);

	boolean hasSurveyFile(String surveyId, String caseId, String superId);

	boolean canAccess(String surveyId, String respId);

	boolean isValidLogin(String globalSurveyId, String oldRespId, String newRespId);

	boolean validateDataFile(SurveyInfo descriptor);

	boolean setIntValue(String surveyId, String lfdItem, int lfdSet);

	void renameFile(String surveyId, String newName);

	void logEntry(SurveyScriptCompiler verwalter, String surveyId, String lfdItem);

	Map<String, String> fetchMap(String surveyId, String lfdItem, String lfdSet, String targetKey);

	String formatValue(String surveyId, String fileName, double value);

	boolean isEnabled(String surveyId, String respId);

	Date getDateValue(String surveyId, String caseId);

	List<UploadEntry> listUploads(String surveyId);

	void addUpload(UploadEntry item);

	void removeUpload(UploadEntry item);

	Set<String> listKeys(String surveyId, String id);

	/**
	 * Both varargs parameters here behave as for addTags: when no trailing strings are passed,
	 * they arrive as an empty array.
	 */
	void addEntries(String s, String flag, String... values);

	void removeLoginEntries(LoginID loginId, String surveyId, String item, String... newItems);

	void setTitle(String respid, String surveyId);

	String getLoginName(LoginID loginId);

	void clearSurvey(String surveyId);

	LinkedList<LoginID> listLogins();

	LoginID createNewLogin(String password);

	List<Language> listLanguages(String surveyId);

	List<LoginID> listLoginIds(String surveyId);

	int countLogins(String surveyId);

	String describeSurvey(String surveyId);

	void setSettings(String pathname, IdentifierState identifierState);

	boolean setFlag(String surveyId, String flag, boolean deleteUnknown);

	void setDefault(String surveyId, String url);

	IDEntry findIdEntry(String surveyId, String flag, boolean failSafe);

	List<IDEntry> listIdEntries(String surveyId, DataTablesRequest post);

	IDSTATE getIdState(String surveyId, String respId);

	MIXEDMODE getMixedMode(String surveyId, String logindata);

	String getIdValue(String surveyId, String respId);

	String getIdDetail(String surveyId, String respId);

	List<IDEntry> listIdsByFlag(String surveyId, boolean removeAfterRead);

	File exportDataset(String surveyId, SurveyScriptCompiler verwalter, List<String> errors);

	LineBuffer loadLoginOrDefault(String logindata, boolean failsafe);

	File exportWithOptions(String surveyId, String exportDir, boolean addTimestamp, String prefix, boolean includeMedia);

	LineBuffer readQsrList(String surveyId);

	void writeDatafile(String config, String surveyId, DatafileDescriptor dataFile, boolean removeAfterupload);

	void updateLogFileCache(String surveyId, String lfd, String fileName);

	void addOverrideDir(String surveyId, String respId, File overrideDir);

	boolean copyFiles(File itemFile, String surveyId, FilenameFilter facts, boolean includeFacts);

	List<String> listFileNames(String survey, String listFileName);

	DeleteCasesPage prepareDeleteCases(LoginID loginId, String globalSurveyId, List<String> caseIds);

	File getMediaFolder(String surveyId, MEDIA_TYPE mediaFolder);

	File getMediaFile(String surveyId, MEDIA_TYPE mediaFolder);

	List<File> listMediaFiles(String surveyId, MEDIA_TYPE folderName, boolean onlyValid);

	List<File> listMediaFilesByName(String surveyId, MEDIA_TYPE folderName, String survey_id);

	boolean importMedia(InputStream mediaByte, String surveyId, String mediaFolder, String forId, String mediaType, int index);

	boolean hasMediaFile(String surveyId, String caseId, String mediaId);

	boolean isSynced(String surveyId, String mediaFolder, String lfdId);

	LineBuffer getSyncState(String surveyId, String loginName);

	String getServerVersion();

	int countCases(String surveyId, String tag);

	LinkedList<URL> listUrls();

	boolean isArchived(String path);

	boolean isExported(String surveyId);

	Map<String, List<BackupDescriptor>> listBackups();

	void storeFile(String surveyId, String respId, File dataFile);

	File getBackupFile(String folderName, String surveyId);

	/**
	 * finishProgressWith repeats the finishProgress parameters (a Progress, a local File and a
	 * user name) and adds a trailing backup flag; both report a boolean.
	 */
	boolean finishProgress(Progress tracker, File localFile, String userName);

	boolean finishProgressWith(Progress tracker, File localFile, String userName, boolean backup);

	void setLoginDetail(String survey, String fileName, LineBuffer data, String charset);

	LineBuffer findLoginByDetail(String survey, String fileName, String charset);

	/**
	 * isReady and isOnline take no arguments, so they report on the implementation as a whole
	 * rather than on one survey.
	 */
	boolean isReady();

	String getVersion();

	File getDataFolder(String surveyId);

	/**
	 * resolveFile and normalizeFile both map one File to another and have identical signatures, so
	 * only their names tell callers which to use.
	 */
	File resolveFile(File userFile);

	File normalizeFile(File userFile);

	/**
	 * This method takes ten parameters, and several of the same type sit side by side: two
	 * booleans, importRequested and shuffle, and two String arrays, codes and caseIds. A call with
	 * those arguments swapped still compiles. The format type is nested in Ressources.
	 */
	File exportDataFile(SurveyScriptCompiler verwalter, Ressources.DATAFILEFORMAT target, boolean importRequested,
			boolean shuffle, String delimiter, String[] codes, String[] caseIds, String dialect, boolean exportColumns, List<String> errors);

	File getRootFolder();

	List<OpenMediaExportTag> listExportTags(String surveyId);

	Colmap getColumnMap(String surveyId);

	boolean verifyLogin(LineBuffer content, String loginId);

	Date getColmapLastModified(String surveyId);

	boolean saveStream(String loginId, InputStream content);

	void saveVarIncSettings(String surveyId, VarIncSettings settings);

	VarIncSettings loadVarIncSettings(String surveyId);

	LineBuffer loadVarInc(String surveyId);

	boolean checkLoginAttributes(LineBuffer content, String loginId, Map<String, String> attributes);

	void setSessionValue(MessageReporter reporter, String loginName, String surveyId);

	Datalist loadDatalist(Datalists sink, String loginName, String surveyId);

	List<String> readLines(File file, String surveyId, String charset);

	ElementList exportElements(String surveyId, String itemName);

	/**
	 * reportProgress and reportProgressDetail have identical parameter lists (a survey id, a
	 * Progress and an error list), so the compiler cannot catch a call made to the wrong one.
	 */
	void reportProgress(String surveyId, Progress progress, List<String> errors);

	void reportProgressDetail(String surveyId, Progress progress, List<String> errors);

	boolean isOnline();

	boolean isAvailable(String surveyId, String oldId);

	File writeFileList(String surveyId, List<String> errors);

	File exportGtcResult(String surveyId, File codeFile, GTC_RESULT errors, List<String> reporter);

	File exportRange(String surveyId, File codeFile, int size, int rect);

	File exportTextFiles(SurveyScriptCompiler verwalter, String surveyId, List<String> errors);

	List<GTC_RESULT> runGtcCheck(String surveyId, File codeFile, Progress tracker, List<String> reporter);

	File exportIndexed(SurveyScriptCompiler p, Integer digit_count, String whereClause, List<String> errors);

	List<String> listSurveyNames();

	LicenseInformation getLicenseInfo();

	void setLicenseInfo(LicenseInformation info);

	boolean isSurveyLocked(String surveyId, String filePath, String templateName);

	boolean isValidSurvey(String surveyId);

	File getConfigFile(String part);

	File getArchiveResultFile(String token);

	void discardLiveTabsData(String uuid);

	void flushCaches();

	/**
	 * A FolderSnapshot produced by snapshotFolder is the only argument restoreSnapshot takes, and
	 * restoreSnapshot reports its outcome as a boolean.
	 */
	FolderSnapshot snapshotFolder(String surveyId);

	boolean restoreSnapshot(FolderSnapshot snapshot);

	/**
	 * Because it is nested in an interface, this enum is implicitly public and static; the
	 * trailing comma after OPN is legal Java and adds no third constant.
	 */
	enum DAT_TYPE {
	 ASCII,
	 OPN,
	}
}
