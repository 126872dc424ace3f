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

public interface RessourceAccess {

	LineBuffer loadLogin(LoginID loginId);

	LineBuffer loadLoginFlagged(LoginID loginId, boolean admin);

	List<SurveySettings> listSurveySettings();

	File getSurveyFolder(String surveyName);

	boolean saveLines(String survey, List<String> lines);

	boolean checkSurvey(String survey);

	boolean surveyExists(String survey);

	boolean saveCatiSettings(String survey, CatiSettings catiSettings);

	boolean saveSurveySettings(String survey, SurveySettings settings);

	SurveySettings loadSurveySettings(String survey);

	boolean saveReportingConfig(String survey, ReportingConfig config);

	ReportingConfig loadReportingConfig(String survey);

	ReportingUserFilter loadReportingUserFilter(String survey, String userName);

	boolean saveReportingUserFilter(String survey, String userName, ReportingUserFilter filter);

	File getReportFile(String survey, String profile);

	boolean removeReportFile(String survey, String profile);

	SurveyOrder loadSurveyOrder();

	CapiSettings loadCapiSettings();

	boolean saveCapiSettings(CapiSettings capiSettings);

	TokenProvider openDataSession(String filePath, MessageReporter reporter, String[] prefixes);

	TextSource2 openSession(String item, MessageReporter reporter);

	void applyRecordUpdate(SurveyInfo info, boolean syncChanges);

	long getDataSize(String survey);

	void setDataSize(String survey, long size);

	List<File> listFiles(String folder, FilenameFilter filter);

	boolean uploadFile(String item, InputStream inputStream, String targetName);

	void addSurveyEntry(String survey, SurveyEntry entry);

	void deleteSurveyFile(String survey, String fileName);

	void appendLogRequest(LogRequest request);

	void setStringList(String survey, String name, List<String> values);

	List<String> readLines(String path);

	void recordEvent(String survey, String event, String value);

	File zipFiles(String survey, String filename, List<String> entries);

	File createExport(String survey, String name, String format, List<String> messages);

	void setValue(String survey, String variable, String markerValue);

	void logMessage(LOGLEVEL level, String message);

	File getRootDir();

	List<ServerLogEntry> getServerLog();

	void logWithSource(LOGLEVEL level, SurveyScriptCompiler source, String data);

	void logSurveyMessage(LOGLEVEL level, String survey, String message);

	File getSurveyLogFile(String survey);

	List<SurveyLogEntry> getSurveyLog(String survey);

	LinkedList<SurveyEntry> listSurveyEntries(String survey);

	LineBuffer findLogin(String survey, String login);

	SurveyInfo createDataFile(String survey, String fileName, String header, boolean overwrite, boolean sync);

	SurveyInfo openDataFile(String survey, String fileName, boolean create);

	SurveyInfo getDataFile(String survey, String fileName);

	SurveyInfo getDataFileFor(String survey, DataIdentifier identifier);

	File packFiles(String survey, String path, List<File> files);

	boolean storeFile(String survey, String folder, String fileName, File file);

	LinkedList<String> listLines(String survey, String fileName);

	LinkedList<ScriptCommand2> listEntries(String survey);

	LinkedList<DataIdentifier> listIdentifiers(String survey);

	LinkedList<DataIdentifier> listDataIdentifiers(String survey);

	LinkedList<DataIdentifier> listIdentifiersFor(String survey, String filename);

	LinkedList<DataIdentifier> listUnusedIdentifiers(String survey);

	Map<String, DataIdentifier> mapIdentifiers(String survey);

	Map<String, DataIdentifier> mapIdentifiersFlagged(String survey, boolean flag);

	void addItems(String survey, String... items);

	void removeItems(String survey, String... items);

	int countRecords(String survey, String name);

	int countEntries(String survey, String name);

	SurveyStatus getSurveyStatus(String survey);

	void saveLineBuffer(String survey, String name, LineBuffer buffer);

	LinkedList<QuotaEntity> listQuotas(String survey, String name);

	LinkedList<QuotaEntity> listAllQuotas(String survey);

	LineBuffer loadLineBuffer(String survey);

	boolean storeBytes(String path, String format, byte[] bytes);

	boolean writeLineBuffer(String survey, String name, LineBuffer buffer, String encoding);

	List<Feedback> listFeedback(String survey);

	boolean saveFeedback(Feedback feedback, InputStream attachment);

	boolean updateEntry(String survey, long timestamp, boolean flag, String value);

	boolean exportTo(String pathname, String filePath, OutputStream out);

	void resetCounters(String survey);

	boolean registerCompany(Company company);

	String getDisplayName(String survey);

	LineBuffer loadSurveyBuffer(String survey);

	void writeBytes(String path, String name, byte[] bytes);

	boolean assignLogin(String survey, String user, String password, LoginID login);

	LoginID findLoginId(String survey);

	LoginID lookupLogin(String survey, String user, String password);

	IDUploadResult uploadIds(List<IDEntry> entries, String autoName, boolean minimal);

	void purgeSurvey(String survey);

	boolean setEnabled(String survey, String fileName, boolean enabled);

	boolean setIdValues(String survey, Map<String, String> values);

	boolean setMixedMode(String survey, String id, MIXEDMODE mixedMode);

	boolean setMixedModes(String survey, Map<String, MIXEDMODE> modes);

	boolean setIdValue(String survey, String id, String value);

	boolean setIdState(String survey, String id, IDSTATE state);

	IDUpdate updateId(String survey, String id, IDSTATE state, String value, MIXEDMODE mixedMode, String detail);

	boolean setIdDetail(String survey, String id, String detail);

	IDUploadResult generateIds(String survey, int count);

	IDUploadResult generateIdRange(String survey, int count, long from, long to);

	IDUploadResult uploadIdFile(InputStream in, String survey, boolean replace, boolean minimal);

	IDUploadResult importIds(String survey, String[] header, Map<String, String[]> rows, int mode);

	boolean saveIdVariables(String survey, Map<String, Map<String, String>> variables);

	void deleteIds(String survey);

	boolean deleteIdSet(String survey, Set<String> ids);

	Map<String, String> getIdVariables(String survey, String id);

	Map<String, Map<String, String>> getIdVariablesFor(String survey, Set<String> ids);

	String[] listIdVariableNames(String survey);

	void setLoginQuotas(LoginID login, String survey, Map<String, QuotaEntity> quotas);

	void addLoginQuotas(LoginID login, String survey, Map<String, QuotaEntity> quotas);

	void startSession(LoginID login, String survey);

	void saveLoginBuffer(LoginID login, String survey, LineBuffer buffer);

	void endSession(LoginID login, String survey);

	LineBuffer readLineBuffer(String path);

	void clearSurveyCache(String survey);

	void resetSession(LoginID login, String survey);

	void clearSurveyData(String survey);

	boolean copyFile(String survey, String source, String target);

	boolean deleteFile(String survey, String fileName);

	boolean moveFile(String survey, String source, String target);

	boolean saveSurveyInfo(SurveyInfo info);

	boolean setIntValue(String survey, String markerName, int intValue);

	void renameFile(String survey, String filename);

	void runCompiler(SurveyScriptCompiler compiler, String survey, String fileName);

	Map<String, String> readProperties(String survey, String folder, String fileName, String encoding);

	String formatValue(String survey, String name, double value);

	boolean isEnabled(String survey, String fileName);

	Date getTimeValue(String survey, String markerName);

	List<UploadEntry> listUploads(String survey);

	void addUpload(UploadEntry entry);

	void removeUpload(UploadEntry entry);

	Set<String> listKeys(String survey, String prefix);

	void appendValues(String survey, String name, String... values);

	void logLoginAction(LoginID login, String survey, String action, String... args);

	void setTitle(String survey, String value);

	String getLoginName(LoginID login);

	void removeLogins(String survey);

	LinkedList<LoginID> listLogins();

	LoginID createNewLogin(String survey);

	List<Language> listLanguages(String survey);

	List<LoginID> listLoginIds(String survey);

	int countLogins(String survey);

	String describeSurvey(String survey);

	void setSettings(String pathname, IdentifierState identifierState);

	void setFlag(String survey, String login, boolean flag);

	void deleteId(String survey, String id);

	IDEntry getIdEntry(String survey, String id, boolean create);

	List<IDEntry> listIdEntries(String survey, DataTablesRequest selection);

	IDSTATE getIdState(String survey, String id);

	MIXEDMODE getMixedMode(String survey, String id);

	String getIdValue(String survey, String id);

	String getIdDetail(String survey, String id);

	List<IDEntry> listIdsByFlag(String survey, boolean flag);

	File compileToFile(String survey, SurveyScriptCompiler compiler, List<String> messages);

	LineBuffer readBuffer(String path, boolean create);

	File exportSurveyFile(String survey, String name, boolean includeData, String password, boolean encrypt);

	LineBuffer loadConfigBuffer(String survey);

	void saveDatafileDescriptor(String survey, String name, DatafileDescriptor descriptor, boolean overwrite);

	boolean copyFiles(File source, String target, FilenameFilter filter, boolean overwrite);

	List<String> listFileNames(String survey, String extension);

	DeleteCasesPage deleteCases(LoginID login, String survey, List<String> cases);

	File getMediaFolder(String survey, MEDIA_TYPE type);

	File getMediaFile(String survey, MEDIA_TYPE type);

	List<File> listMediaFiles(String survey, MEDIA_TYPE type, boolean recursive);

	List<File> listMediaFilesByName(String survey, MEDIA_TYPE type, String name);

	boolean uploadMediaFile(InputStream in, String survey, String folder, String fileName, String contentType, int size);

	boolean storeText(String survey, String fileName, String text);

	boolean appendText(String survey, String fileName, String text);

	Backup getSyncState(String survey, String backupType);

	String getServerVersion();

	int countCases(String survey, String name);

	LinkedList<URL> listServerUrls();

	boolean lockFile(String absolutePath);

	boolean unlockFile(String absolutePath);

	Map<String, List<BackupDescriptor>> listBackups();

	void storeBackup(String survey, String name, File file);

	File getBackupFile(String survey, String filename);

	boolean importSurvey(Progress progress, File file, String survey);

	boolean importSurveyFile(Progress progress, File file, String survey, boolean overwrite);

	void appendLineBuffer(String survey, String name, LineBuffer buffer, String encoding);

	LineBuffer getLineBuffer(String survey, String folder, String fileName);

	boolean hasData();

	String getServerInfo();

	File getDataFolder(String survey);

	File toArchive(File file);

	File fromArchive(File file);

	File exportData(SurveyScriptCompiler compiler, Ressources$DATAFILEFORMAT format, boolean labels, boolean header,
			String fileName, String[] variables, String[] filters, String encoding, boolean zip, List<String> messages);

	File getTempDir();

	List<OpenMediaExportTag> listOpenMediaExportTags(String survey);

	Colmap loadColmap(String survey);

	boolean saveBufferTo(LineBuffer buffer, String path);

	Date getLastModified(String survey);

	boolean writeStream(String path, InputStream in);

	void saveVarIncSettings(String survey, VarIncSettings settings);

	VarIncSettings loadVarIncSettings(String survey);

	LineBuffer loadScriptBuffer(String survey);

	boolean saveBufferWith(LineBuffer buffer, String path, Map<String, String> replacements);

	void checkScript(MessageReporter reporter, String survey, String fileName);

	Datalist getDatalist(Datalists datalists, String survey, String name);

	List<String> readFileLines(File file, String encoding, String filter);

	ElementList exportElements(String survey, String name);

	void exportAnswers(String survey, Progress progress, List<String> messages);

	void importAnswers(String survey, Progress progress, List<String> messages);

	boolean isLocked();

	boolean checkAvailable(String surveyPath, String item);

	File createReport(String survey, List<String> messages);

	File createGtcReport(String survey, File file, GTC_RESULT result, List<String> messages);

	File exportRange(String survey, File file, int start, int length);

	File compileScript(SurveyScriptCompiler compiler, String survey, List<String> messages);

	List<GTC_RESULT> checkGtc(String survey, File file, Progress progress, List<String> messages);

	File compileScriptVersion(SurveyScriptCompiler compiler, Integer version, String survey, List<String> messages);

	List<String> listSurveys();

	LicenseInformation getLicenseInformation();

	void setLicenseInformation(LicenseInformation info);

	boolean replaceText(String survey, String fileName, String text);

	boolean deleteSurvey(String survey);

	File getExportFolder(String survey);

	File getImportFolder(String survey);

	void cleanUp();

	FolderSnapshot takeSnapshot(String folder);

	boolean restoreSnapshot(FolderSnapshot snapshot);

	enum DAT_TYPE {
	 ASCII,
	 OPN,
	}
}
