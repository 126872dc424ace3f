/*
 * Keeps each study's server-side files under the data directory and runs the read-modify-write
 * cycles on them. These files are CSV log files in a log folder, which can be filtered, extracted
 * and archived; an appended survey.log; JSON settings and reporting configs; CAPI string sets; the
 * respondent ID lists respo.lst and respm.lst; and a running counter in lfdcount.lst. Most public
 * methods are synchronized on the store, so within one instance a whole load, change and rewrite
 * of a file completes before another begins. Files are mostly rewritten in full from an in-memory
 * copy. When config.json or reporting.json is absent, the settings or reporting config is built
 * from separate text files, saved as JSON, and those files are deleted. Failures are mostly logged
 * or printed and turned into null, false or an empty result rather than thrown.
 */
package quabedex.base;

import com.opencsv.CSVReader;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import quabedex.base.enums.CAPI_INTERVIEW_MODE;
import quabedex.base.enums.CAPI_SYNC_MODE;
import quabedex.base.enums.IDSTATE;
import quabedex.base.enums.LOGLEVEL;
import quabedex.base.enums.MIXEDMODE;
import quabedex.base.enums.USERRIGHT;
import quabedex.base.json.model.CatiSettings;
import quabedex.base.json.model.DataTablesRequest;
import quabedex.base.json.model.IDEntry;
import quabedex.base.json.model.QuotaFilter;
import quabedex.base.json.model.ReportingConfig;
import quabedex.base.json.model.ReportingUserFilter;
import quabedex.base.json.model.SurveyOrder;
import quabedex.base.json.model.SurveySettings;
import quabedex.base.log.SurveyLogEntry;
import quabedex.base.misc.AesCipher;
import quabedex.base.misc.DataUtils;
import quabedex.base.misc.FileUtils;
import quabedex.base.tokenizer.Token;
import quabedex.html.qview.QuestionnaireView;
import quabedex.html.server.SurveyServer;

/**
 * Server class that handles settings, IDs, logs and metadata for each survey.
 */
public final class SurveyFileStore {

    /**
     * Symbol pool for generated alphanumeric respondent ids, filled once by the static block below
     * and read only by randomAlphanumeric.
     */
    private static final char[] ALPHABET;

    /**
     * One SecureRandom shared by all instances and threads; randomAlphanumeric draws every id
     * character from it.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    static {
        // Appends digits, then lower-case letters, then upper-case letters, giving 10 + 26 + 26 =
        // 62 symbols: index 0 is '0', index 10 is 'a' and index 36 is 'A'.
        StringBuilder alphabet = new StringBuilder();
        for (char ch = '0'; ch <= '9'; ch++) {
            alphabet.append(ch);
        }
        for (char ch = 'a'; ch <= 'z'; ch++) {
            alphabet.append(ch);
        }
        for (char ch = 'A'; ch <= 'Z'; ch++) {
            alphabet.append(ch);
        }
        ALPHABET = alphabet.toString().toCharArray();
    }
    /**
     * Supplies the directory paths at construction and the interview registry used when mixed
     * modes change or merged ids let an interview proceed.
     */
    private SurveyServer session;
    /**
     * Receives error and detail logging, lists and finds logins, keeps its own id records, and
     * provides the local scratch files used when log lines are extracted.
     */
    private RessourceAccess resources;
    /**
     * The four directory fields are set once in the constructor. baseDir holds the global
     * surveyaccess.json and archiveDir receives relocated media. surveysDir is listed by
     * listSurveys and is the source for relocateSurvey. dataDir contains one folder per study with
     * its logs, settings and id lists.
     */
    private String baseDir;
    private String archiveDir;
    private String surveysDir;
    private String dataDir;

    /**
     * Paths are read from the session once here; the store does not ask the session for them
     * again.
     */
    SurveyFileStore(SurveyServer session, RessourceAccess ressources) {
        this.session = session;
        this.resources = ressources;
        baseDir = session.getBaseDir();
        archiveDir = session.getResourceDir();
        surveysDir = session.getStorageDir();
        dataDir = session.getScriptDir();
    }

    /**
     * Moves the log lines matching the given filter into sentdata/log
     * and removes them from the original log file.
     * The whole log is copied if no filter is given.
     *
     */
    public synchronized void archiveLogFile(final String studyId, final String filtererValue, final String logfile) {

        File copy;
        List<String> errors = new LinkedList<String>();

        // Works in three steps. Matching lines are copied into a scratch file, which is then moved
        // under sentdata/log. Only after that are the lines stripped from the live log. If any
        // earlier step fails, the live log keeps every line.
        if ((copy = extractLogLines(studyId, logfile, filtererValue, errors)) != null) {
            if (copy.exists()) {
                // The compact timestamp keeps archive names apart between runs. For example,
                // filter 42 and log file a.csv give 42.<stamp>.a.csv under the study's
                // sentdata/log folder.
                String stamp = Ressources.COMPACT_TIMESTAMP_FORMAT.format(new Date());
                File archiveFile = RessourceAccessImpl.joinPath(new String[]{dataDir, studyId,
                    "sentdata", "log", filtererValue + "." + stamp + "." + logfile});
                File parent = archiveFile.getParentFile();
                if (!parent.exists()) {
                    if (!parent.mkdirs()) {
                        resources.logMessage(LOGLEVEL.ERROR,
                                "Couldn't create directory: " + parent.getAbsolutePath());
                        return;
                    }
                }
                // File.renameTo reports failure by returning false instead of throwing. Returning
                // here skips the removal step, so no line leaves the live log without an archived
                // copy.
                if (!copy.renameTo(archiveFile)) {
                    resources.logMessage(LOGLEVEL.ERROR,
                            String.format("Couldn't move %s to %s",
                                    copy.getAbsolutePath(), archiveFile.getAbsolutePath()));
                    return;
                }

                // finally remove all the copied log lines from the original log file
                removeLogLines(studyId, logfile, filtererValue);
            }
        }
    }

    /**
     * Removes the study's whole log folder with every log file in it; a missing folder is only
     * logged as an error.
     */
    public synchronized void deleteLog(final String studyId) {
        File path = RessourceAccessImpl.joinPath(new String[]{dataDir, studyId, "log"});
        try {
            FileUtils.deleteFolder(path);
        } catch (FileNotFoundException e) {
            resources.logMessage(LOGLEVEL.ERROR, "Couldn't delete: " + path.getAbsolutePath());
        }
    }

    public synchronized void appendLogEntry(String studyId, String logfile, List<String> elements) {

        // The elements are joined into one CSV line, and that exact text is what containsLine
        // compares. The same values in the same order are therefore not appended again. Each call
        // rescans the whole file, so the cost grows with its length.
        String line = DataUtils.toCsvLine(elements);

        // Avoid duplicate entries
        if (containsLine(studyId, logfile, line)) {
            return;
        }

        File logPath = RessourceAccessImpl.joinPath(new String[]{dataDir, studyId, "log", logfile});
        File logDir = logPath.getParentFile();

        // A failed mkdirs is only logged; the write below is still attempted and its exception
        // printed.
        if (!logDir.exists()) {
            if (!logDir.mkdirs()) {
                resources.logMessage(LOGLEVEL.ERROR,
                        "Couldn't create folder: " + logDir.getAbsolutePath());
            }
        }
        BufferedWriter w = null;

        try {
            w = new BufferedWriter(FileUtils.openWriter(logPath, true));
            // Lines end with CRLF; readLine strips both characters, which keeps the equality test
            // in containsLine working for lines written here.
            w.write(String.format("%s\r\n", line));

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (w != null) {
                try {
                    w.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Tests whether the log file of the form already holds the line.
     */
    private boolean containsLine(String studyId, String logfile, String line) {

        // A missing file means no duplicate. Lines are compared by full string equality, not by
        // CSV fields, so a line with the same values but different quoting counts as new.
        File logPath = RessourceAccessImpl.joinPath(new String[]{dataDir, studyId, "log", logfile});

        if (!logPath.exists()) {
            return false;
        }
        // An IOException while reading is printed and the answer is false, so appendLogEntry goes
        // on and writes the line.
        try (BufferedReader r = FileUtils.openReader(logPath)) {
            String l;
            while ((l = r.readLine()) != null) {
                if (l.equals(line)) {
                    return true;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    public synchronized List<String> listLogFiles(String studyId) {

        // Only plain file names are collected, and subfolders are skipped. The order is whatever
        // File.listFiles yields, which Java does not specify. Null stands both for a missing
        // folder and for a folder without files, so callers test for null rather than emptiness.
        List<String> files = new LinkedList<>();

        File logDir = RessourceAccessImpl.joinPath(new String[]{dataDir, studyId, "log"});

        if (!logDir.exists()) {
            return null;
        }

        for (File f : logDir.listFiles()) {
            if (f.isFile()) {
                files.add(f.getName());
            }
        }
        return files.isEmpty() ? null : files;
    }

    /**
     * Extract all log lines for a given caseid into a new file.
     * Copy log if no caseid is given.
     *
     * @param studyId  the study
     * @param logfile  the log file to analyze
     * @param filterValue lines need to match this value
     * @param errors   receiver for messages
     * @return a File or null (if nothing was copied)
     */
    public synchronized File extractLogLines(final String studyId, final String logfile, final String filterValue, List<String> errors) {

        // An empty filter short-cuts to a full copy via copyLogFile. Otherwise each line is parsed
        // as CSV and kept when its third field matches filterValue as a regular expression.
        if (DataUtils.isAnyEmpty(filterValue)) {
            // no filter set, simply copy the file for outbound transfer
            return copyLogFile(studyId, logfile, errors);
        }

        File source = RessourceAccessImpl.joinPath(new String[]{dataDir, studyId, "log", logfile});

        if (!source.exists()) {
            errors.add(String.format("Logfile %s not found.", logfile));
            return null;
        }
        // The scratch file is named study_filter_logfile in the local area and is opened for
        // truncation, so an earlier extraction with the same names is overwritten.
        File dest = resources.getLocalFile(String.format("%s_%s_%s", studyId, filterValue, logfile));
        String line;
        BufferedReader r = null;
        BufferedWriter w = null;
        boolean matchless = true;

        try {
            r = FileUtils.openReader(source);
            w = new BufferedWriter(FileUtils.openWriter(dest, false));
            while ((line = r.readLine()) != null) {
                // String.matches needs the whole field to match. Filter 12 keeps a row whose third
                // field is 12 but not one whose field is 123. Characters such as . or * in the
                // filter act as regex syntax. A row with fewer than three fields throws, which
                // ends the scan and is recorded by the catch below.
                String parts[] = DataUtils.parseCsvRow(line);
                if (parts[2].matches(filterValue)) {
                    w.write(String.format("%s\r\n", line));
                    matchless = false;
                }
            }
        } catch (Exception e) {
            errors.add(String.format("Unexpected IO error while processing %s/%s.",
                    source.getAbsolutePath(), dest.getAbsolutePath()));
        } finally {
            try {
                if (r != null) {
                    r.close();
                }
                if (w != null) {
                    w.close();
                }
            } catch (IOException e) {
                errors.add(String.format("Couldn't close filestreams %s/%s.",
                        source.getAbsolutePath(), dest.getAbsolutePath()));
            }
        }
        // When no row matched, the scratch file is deleted. Returning null tells archiveLogFile
        // there is nothing to move.
        if (matchless) {
            if (dest.exists()) {
                dest.delete();
            }
            return null;
        }
        return dest;
    }

    /**
     * Remove all log lines for a given case from the file.
     * @param studyId
     * @param logfile
     * @param filterValue
     */
    private synchronized void removeLogLines(final String studyId, final String logfile,
                                             final String filterValue) {


        // Writes every line whose third field does not match the filter to a sibling logfile.tmp,
        // then swaps it in for the original. It uses the same full-match regex rule as
        // extractLogLines, so the two methods select the same rows.
        File baseFile = RessourceAccessImpl.joinPath(new String[]{dataDir, studyId, "log", logfile});

        if (!baseFile.exists()) {
            return;
        }
        File workFile = RessourceAccessImpl.joinPath(new String[]{dataDir, studyId, "log", logfile + ".tmp"});

        String line;
        BufferedReader r = null;
        BufferedWriter w = null;

        try {
            r = FileUtils.openReader(baseFile);
            w = new BufferedWriter(FileUtils.openWriter(workFile, false));
            while ((line = r.readLine()) != null) {

                String parts[] = DataUtils.parseCsvRow(line);

                if (!parts[2].matches(filterValue)) {
                    w.write(String.format("%s\r\n", line));
                }
            }
            // Both streams are closed before the delete and rename so neither file is still held
            // open. The second close in finally has no further effect on these buffered streams.
            r.close();
            w.close();

            // The original is deleted before the rename, since renameTo onto an existing file is
            // not portable. If the delete fails, the original stays as it was and the .tmp file
            // remains beside it.
            if (!baseFile.delete()) {
                resources.logDetail(LOGLEVEL.ERROR, studyId,
                        String.format("Couldn't delete file %s", baseFile.getAbsolutePath()));
                return;
            }
            if (!workFile.renameTo(baseFile)) {
                resources.logDetail(LOGLEVEL.ERROR, studyId, String.format("Couldn't rename %s to %s.",
                        workFile.getAbsolutePath(), baseFile.getAbsolutePath()));
            }

        } catch (Exception e) {
            resources.logDetail(LOGLEVEL.ERROR, studyId, String.format("Unexpected IO error while removing logs for case %s from %s.",
                    filterValue, baseFile.getAbsolutePath()));

        } finally {
            try {
                if (r != null) {
                    r.close();
                }
                if (w != null) {
                    w.close();
                }
            } catch (IOException e) {
                resources.logMessage(LOGLEVEL.ERROR, String.format("Couldn't close filestreams %s/%s.",
                        baseFile.getAbsolutePath(), workFile.getAbsolutePath()));
            }
        }
    }

    /**
     * With a case id, every log file of the study is filtered on the third field through
     * removeLogLines. With an empty case id, rows are filtered on the second field against
     * respIdValue instead, using the same temp-file swap inline. A study without log files is left
     * alone.
     */
    public synchronized void removeRespidLogLines(String studyId, String respIdValue, String caseIdValue) {

        List<String> files = listLogFiles(studyId);

        if (files == null) {
            return;
        }
        if (!DataUtils.isAnyEmpty(caseIdValue)) {
            for (String currentFile : files) {
                removeLogLines(studyId, currentFile, caseIdValue);
            }
            return;
        }

        // case id is empty
        for (String currentFile : files) {
            // Runs the same keep, delete, rename sequence per file; a failed delete skips only
            // that file's rename and the loop moves on to the next file.
            File baseFile = RessourceAccessImpl.joinPath(new String[]{dataDir, studyId, "log", currentFile});
            File workFile = RessourceAccessImpl.joinPath(new String[]{dataDir, studyId, "log", currentFile + ".tmp"});

            String line;
            BufferedReader r = null;
            BufferedWriter w = null;

            try {
                r = FileUtils.openReader(baseFile);
                w = new BufferedWriter(FileUtils.openWriter(workFile, false));
                while ((line = r.readLine()) != null) {

                    String parts[] = DataUtils.parseCsvRow(line);

                    // The second field is matched in full as a regex, so respIdValue ab removes
                    // rows whose second field is exactly ab.
                    if (!parts[1].matches(respIdValue)) {
                        w.write(String.format("%s\r\n", line));
                    }
                }
                r.close();
                w.close();

                if (!baseFile.delete()) {
                    resources.logDetail(LOGLEVEL.ERROR, studyId,
                            String.format("Couldn't delete file %s", baseFile.getAbsolutePath()));
                    continue;
                }
                if (!workFile.renameTo(baseFile)) {
                    resources.logDetail(LOGLEVEL.ERROR, studyId, String.format("Couldn't rename %s to %s.",
                            workFile.getAbsolutePath(), baseFile.getAbsolutePath()));
                }

            } catch (Exception e) {
                resources.logDetail(LOGLEVEL.ERROR, studyId, String.format("Unexpected IO error while removing logs for respid %s from %s.",
                        respIdValue, baseFile.getAbsolutePath()));

            } finally {
                try {
                    if (r != null) {
                        r.close();
                    }
                    if (w != null) {
                        w.close();
                    }
                } catch (IOException e) {
                    resources.logMessage(LOGLEVEL.ERROR,
                            String.format("Couldn't close filestreams %s/%s.", baseFile.getAbsolutePath(),
                                    workFile.getAbsolutePath()));
                }
            }
        }
    }

    /**
     * Unfiltered counterpart of extractLogLines that copies the entire log to study_logfile in the
     * local area. A missing source and a failed copy are both reported through errors and return
     * null.
     */
    private File copyLogFile(String studyId, String logfile, List<String> errors) {

        File source = RessourceAccessImpl.joinPath(new String[]{dataDir, studyId, "log", logfile});

        if (!source.exists()) {
            errors.add(String.format("Logfile %s not found.", logfile));
            return null;
        }
        File dest = resources.getLocalFile(String.format("%s_%s", studyId, logfile));

        try {
            FileUtils.copyFile(source, dest);

        } catch (IOException e) {
            errors.add(String.format("Couldn't prepare %s.", logfile));
            return null;
        }
        return dest;
    }

    /**
     * Append an entry to the survey log file. Automatically rotates the file to keep a manageable size.
     * @param level
     * @param context
     * @param message
     */
    public synchronized void writeSurveyLog(LOGLEVEL level, ActionContext context, String message) {
        // The context's survey id selects the study folder, its study id fills the entry's study
        // field and its current screen fills the screen field.
        appendSurveyLogEntry(level, context.getSurveyId(), context.getStudyId(), context.getCurrentScreen(), message);
    }

    public synchronized void writeSurveyLog(LOGLEVEL level, String surveyId, String message) {
        // Entries written without a context carry no study or screen field.
        appendSurveyLogEntry(level, surveyId, null, null, message);
    }

    private synchronized void appendSurveyLogEntry(LOGLEVEL level, String studyId, String caseId, String screenId, String message) {

        // Entries without a study id or message are dropped, since the study id names the folder
        // the log lives in.
        if (DataUtils.isAnyEmpty(studyId, message)) {
            return;
        }
        SurveyLogEntry entry = new SurveyLogEntry();
        entry.setLevel(level);
        entry.setSurveyId(studyId);
        // The caseId parameter fills the entry's study field, matching how writeSurveyLog passes
        // the context's study id.
        entry.setStudyId(caseId);
        entry.setScreen(screenId);
        entry.setMessage(message);

        File logPath = RessourceAccessImpl.joinPath(new String[]{dataDir, studyId, "survey.log"});
        BufferedWriter w = null;

        try {
            w = new BufferedWriter(FileUtils.openWriter(logPath, true));
            w.write(String.format("%s\r\n", entry));

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (w != null) {
                try {
                    w.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Rotation is handed to FileUtils.rotateLog only after the writer is closed, so it sees
        // the file including the new line.
        FileUtils.rotateLog(logPath, 5, 1);
    }

    /**
     * Copy the current rotation of a survey log.
     * @param studyId
     * @return
     */
    public synchronized File copySurveyLog(String studyId) {

        // An absent log is first created empty, so a copy can be made either way. If creation
        // fails, that is reported through the survey log itself and null is returned.
        File source = RessourceAccessImpl.joinPath(new String[]{dataDir, studyId, "survey.log"});
        if (!source.exists()) {
            if (!FileUtils.createFile(source)) {
                writeSurveyLog(LOGLEVEL.ERROR, studyId, "Couldn't create empty file: survey.log");
                return null;
            }
        }
        File dest = null;

        // The copy goes into the study folder, named by the current time in milliseconds followed
        // by survey.log, e.g. <millis>survey.log. The loop retries until it finds a name not yet
        // taken. Copies made within the same millisecond therefore spin until the clock advances.
        while (dest == null || dest.exists()) {
            dest = RessourceAccessImpl.joinPath(new String[]{dataDir, studyId, new Date().getTime() + "survey.log"});
        }

        try {
            FileUtils.copyFile(source, dest);

        } catch (IOException e1) {
            writeSurveyLog(LOGLEVEL.ERROR, studyId, "Couldn't create copy of survey.log");
            return null;
        }
        return dest;
    }

    /**
     * Read the entire survey log into memory (must be a manageable size!).
     * @param studyId
     * @return
     */
    public synchronized List<SurveyLogEntry> readSurveyLog(String studyId) {

        // Reads the current survey.log line by line, and SurveyLogEntry.parse decides which lines
        // are entries; lines it answers with null are skipped. A missing or unreadable file is
        // printed and yields whatever was read so far, possibly an empty list.
        List<SurveyLogEntry> logs = new LinkedList<>();
        File logPath = RessourceAccessImpl.joinPath(new String[]{dataDir, studyId, "survey.log"});
        BufferedReader r = null;
        String line;

        try {
            r = FileUtils.openReader(logPath);

            while ((line = r.readLine()) != null) {
                SurveyLogEntry e = SurveyLogEntry.parse(studyId, line);
                if (e != null) {
                    logs.add(e);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (r != null) {
                    r.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return logs;
    }

    /**
     * Lists all available (content) studies.
     *
     * @return the study names as list of string lines.
     */
    public synchronized List<String> listSurveys() {

        // Study names here are the folder names under the storage directory, not the data
        // directory used elsewhere in this class. A missing storage directory gives an empty list.
        List<String> surveys = new LinkedList<>();
        File basedir = new File(surveysDir);

        if (!basedir.exists()) {
            return surveys;
        }

        for (File e : basedir.listFiles()) {
            if (e.isDirectory()) {
                surveys.add(e.getName());
            }
        }
        return surveys;
    }

    /**
     * Reads the internal reporting config file (json).
     * If none existst a new one will be created.
     *
     * @param studyId the study
     * @return A ReportingConfig entity or null.
     */
    public synchronized ReportingConfig getReportingConfig(final String studyId) {

        // Reads reporting.json if present; an unreadable file returns null at once and changes
        // nothing. The access list is then taken from the survey settings, or started empty when
        // they are missing, and every admin login is appended to it.
        File source = RessourceAccessImpl.joinPath(new String[]{dataDir, studyId, "reporting.json"});

        ReportingConfig config = null;

        if (source.exists()) {

            try {
                config = FileUtils.readJson(source, ReportingConfig.class, "UTF-8");
            } catch (IOException e) {
                resources.logMessage(LOGLEVEL.ERROR,
                        String.format("%s [%s]", Ressources.resourceMap.get("ERR_READ_FILE"), source.getAbsolutePath()));
                return null;
            }
        }

        SurveySettings settings = getSurveySettings(studyId);
        List<String> accessList = settings == null ? new LinkedList<>() : settings.getAccessList();

        // Add all admins to the list
        for (LoginID e : resources.listLogins()) {
            // Admins are added regardless of the settings list, so the returned config always has
            // an entry for each admin. An admin already on the list appears twice, which is
            // harmless because the list only keys the access map.
            if (e.isAdmin()) {
                accessList.add(e.getId());
            }
        }

        // a new reporting config must be created
        if (config == null) {
            // First-time creation gives every user on the access list a filter. Its overview,
            // stats and tables flags come from SummaryConfig, its table file from the gtc
            // assignment, and its quota variables from quotafilter.json.
            config = new ReportingConfig();
            SummaryConfig oc = new SummaryConfig(studyId, dataDir);

            for (String userid : accessList) {
                ReportingUserFilter entry = new ReportingUserFilter();
                entry.setOverview(oc.hasOverview());
                entry.setStats(oc.hasStats());
                entry.setTables(oc.hasTables());
                // Only the file name is stored, e.g. a.tab when the assignment holds no line for
                // this user.
                entry.setTabFile(findGtcTableFile(studyId, userid).getName());

                // extract information from surveystats.cfg, if existing
                LineBuffer stats = resources.findLogin(studyId, "surveystats.cfg");
                // The stats labels belong to the whole config, so each user iteration writes the
                // same values again. With an empty access list they are never read.
                if (stats != null) {
                    SurveyStats statsConfig = new SurveyStats(stats);
                    config.setTotal(statsConfig.getTotalLabel());
                    config.setIgnoreids(statsConfig.getIgnoreIds());
                    config.setCurrent(statsConfig.getCurrentLabel());
                    config.setCancelled(statsConfig.getCancelledLabel());
                    config.setFinished(statsConfig.getFinishCodes());
                }

                // extract quota filters
                for (QuotaFilter qf : loadQuotaFilters(studyId)) {
                    // loadQuotaFilters re-reads quotafilter.json for each user; if several filters
                    // carry the same user id, the last one wins.
                    if (userid.equals(qf.getUserid())) {
                        entry.setQuotaVars(qf.getQuotavars());
                    }
                }
                // attach subordinate access rights
                config.getAccess().put(userid, entry);
            }
            // remove legacy text files
            deleteLegacyTextFiles(studyId);

            // The deletion just above runs only after the loop, because the loop still reads
            // quotafilter.json, which that deletion removes. Saving makes later calls load
            // reporting.json instead of rebuilding it.
            saveReportingConfig(studyId, config);

            return config;
        }
        // check if the settings access list has changed
        boolean changed = false;
        // An existing config has its keys synced with the access list. For example, access map {a,
        // b} and list [b, c] drops a, adds c with a default filter and saves. When nothing
        // differs, the file is not rewritten.
        Map<String, ReportingUserFilter> access = config.getAccess();
        // Keys to drop are gathered first and removed in a second loop, because removing from the
        // map while iterating its keySet can throw ConcurrentModificationException.
        Set<String> removeThese = new HashSet<String>();

        for (String a : access.keySet()) {
            if (!accessList.contains(a)) {
                removeThese.add(a);
            }
        }
        for (String d : removeThese) {
            access.remove(d);
            changed = true;
        }
        for (String a : accessList) {
            if (!access.containsKey(a)) {
                access.put(a, new ReportingUserFilter());
                changed = true;
            }
        }
        if (changed) {
            saveReportingConfig(studyId, config);
        }
        return config;
    }

    public synchronized ReportingUserFilter getReportingUserFilter(final String studyId, final String userId) {

        // Returns null for an empty user id or an unreadable config. An id without a filter gets a
        // default one, stored and saved right away. If that id is not on the access list, the next
        // getReportingConfig call removes it again.
        if (DataUtils.isAnyEmpty(userId)) {
            return null;
        }

        ReportingConfig config = getReportingConfig(studyId);
        if (config == null) {
            return null;
        }
        ReportingUserFilter filter = config == null ? null : config.getAccess().get(userId);

        if (filter == null) {
            filter = new ReportingUserFilter();
            config.getAccess().put(userId, filter);
            saveReportingConfig(studyId, config);
        }
        return filter;
    }

    public synchronized boolean saveReportingUserFilter(final String studyId, final String userId, ReportingUserFilter filter) {

        // Replaces the user's filter in the synced config and saves it. The result is false for
        // empty ids, a null filter, an unreadable config or a failed write.
        if (DataUtils.isAnyEmpty(userId) || DataUtils.isAnyEmpty(studyId) || filter == null) {
            return false;
        }

        ReportingConfig config = getReportingConfig(studyId);

        if (config == null) {
            return false;
        }
        config.getAccess().put(userId, filter);
        return saveReportingConfig(studyId, config);
    }

    /**
     * Attaches new cati information to the survey settings.
     * @param studyId
     * @param cs
     * @return
     */
    public synchronized boolean updateCatiSettings(final String studyId, CatiSettings cs) {

        // Fails without change for an empty id or unreadable settings. The survey log entry is
        // written only after the new settings are saved, and it records the whole settings object
        // as text.
        if (DataUtils.isAnyEmpty(studyId)) {
            return false;
        }

        SurveySettings settings;

        if ((settings = getSurveySettings(studyId)) == null) {
            return false;
        }
        settings.setCatiSettings(cs);

        if (!saveSurveySettings(studyId, settings)) {
            return false;
        }
        writeSurveyLog(LOGLEVEL.INFO, studyId, String.format("CatiSettings changed to %s", settings));

        return true;
    }

    public synchronized boolean saveReportingConfig(final String studyId, ReportingConfig config) {

        File studyPath = RessourceAccessImpl.joinPath(new String[]{dataDir, studyId});

        // Writes only into an existing study folder and never creates one, so a study without a
        // folder always gets false; a write error also becomes false.
        if (DataUtils.isAnyEmpty(studyId) || (!studyPath.exists() || !studyPath.isDirectory())) {
            return false;
        }
        try {
            FileUtils.writeJson(RessourceAccessImpl.joinPath(new String[]{dataDir, studyId, "reporting.json"}), config, "UTF-8");

        } catch (IOException e) {
            return false;
        }
        return true;
    }

    /**
     * Reads the internal settings file (json) or extract ht data from legacy files.
     *
     * @param studyId the study
     * @return A SurveySettings entity or null.
     */
    public synchronized SurveySettings getSurveySettings(final String studyId) {

        // Reads config.json and returns null only when that file exists but cannot be read.
        // Without the file, settings are assembled from the study's separate files. Defaults and
        // access-list cleanup are then applied, and the result is saved only if something changed.
        File source = RessourceAccessImpl.joinPath(new String[]{dataDir, studyId, "config.json"});

        SurveySettings settings = null;

        if (source.exists()) {

            try {
                settings = FileUtils.readJson(source, SurveySettings.class, "UTF-8");

            } catch (IOException e) {
                resources.logMessage(LOGLEVEL.ERROR,
                        String.format("%s [%s]", Ressources.resourceMap.get("ERR_READ_FILE"), source.getAbsolutePath()));
                return null;
            }
        }
        boolean changed = false;

        // The access list, active flag, title, id options and languages come from access.lst,
        // active.cfg, title.txt, idproperties.cfg and languages.lst. deleteLegacyFiles then
        // removes those files.
        if (settings == null) {
            // a new config must be created

            settings = new SurveySettings();
            settings.setSurveyId(studyId);
            settings.setAccessList(readAccessList(studyId).toList());

            File activeFile;
            // The study counts as active only when active.cfg exists; its content is not read, and
            // an empty study id makes the flag false.
            settings.setActive(!DataUtils.isAnyEmpty(studyId)
                    && (activeFile = RessourceAccessImpl.joinPath(new String[]{dataDir, studyId, "active.cfg"})) != null
                    && activeFile.exists());

            String title = "";
            // The title is the whole of title.txt as rendered by LineBuffer.toString, or empty
            // when the file is absent.
            String titlePath = dataDir + "/" + studyId + "/title.txt";
            File titleFile = new File(titlePath);
            LineBuffer titleBuffer = new LineBuffer();
            if (titleFile.exists()) {
                titleBuffer.loadFile(titlePath, null);
                title = titleBuffer.toString();
            }
            settings.setTitle(title);

            // Without a readable idproperties.cfg, these three fields keep whatever a new
            // SurveySettings holds.
            IdProperties idFile = readIdProperties(studyId);
            if (idFile != null) {
                settings.setUseRespId(idFile.useRespId);
                // The acceptUnknown property, parsed into strict, sets acceptUnknownIds, which
                // resolveRespId checks before registering an id it has not seen.
                settings.setAcceptUnknownIds(idFile.strict);
                settings.setRespIdField(idFile.respIdField);
            }
            Map<String, String> languages = new LinkedHashMap<>();
            // Each language entity is stored keyed by its value and mapped to its key;
            // LinkedHashMap keeps the order of languages.lst.
            for (DataEntity e : readLanguages(studyId)) {
                languages.put(e.getValue(), e.getKey());
            }
            settings.setLanguages(languages);

            changed = true;

            // remove legacy files
            deleteLegacyFiles(studyId);
        }
        // These defaults are filled on every read but do not set changed, so on their own they are
        // not written back to config.json.
        if (settings.getInterviewMode() == null) {
            settings.setInterviewMode(CAPI_INTERVIEW_MODE.anonymous);
        }
        if (settings.getSyncMode() == null) {
            settings.setSyncMode(CAPI_SYNC_MODE.manual);
        }
        // we have to check themeRef -- it may have changed!
        String themeRef = settings.getArchive();

        // An archive reference that resources no longer reports as archived is cleared, and the
        // change is saved.
        if (!DataUtils.isAnyEmpty(themeRef) && !resources.isArchived(themeRef)) {
            settings.setArchive(null);
            changed = true;
        }

        // outside CAPI builds, keep only existing non-admin logins on the access list
        if (!BuildConfig.isCapiBuild()) {
            List<LoginID> loginIds = resources.listLogins();
            List<String> reference = settings.getAccessList();
            Set<String> removeThese = new HashSet<>();

            // Example: list [u1, adm, gone] with logins u1 (non-admin) and adm (admin) keeps only
            // u1. Admins dropped here are added back for reporting by getReportingConfig.
            for (String a : reference) {
                boolean remove = true;

                for (LoginID id : loginIds) {
                    if (a.equals(id.getId()) && !id.isAdmin()) {
                        remove = false;
                    }
                }
                if (remove) {
                    removeThese.add(a);
                }
            }
            if (!removeThese.isEmpty()) {
                // The removal acts on the list the settings object returned, and changed then
                // triggers the save.
                settings.getAccessList().removeAll(removeThese);
                changed = true;
            }
        }
        if (changed) {
            saveSurveySettings(studyId, settings);
        }
        return settings;
    }

    public synchronized boolean saveSurveySettings(final String studyId, SurveySettings config) {

        File studyPath = RessourceAccessImpl.joinPath(new String[]{dataDir, studyId});

        // Same rule as saveReportingConfig: only an existing study folder is written, and any
        // write error turns into false.
        if (DataUtils.isAnyEmpty(studyId) || (!studyPath.exists() || !studyPath.isDirectory())) {
            return false;
        }
        try {
            FileUtils.writeJson(RessourceAccessImpl.joinPath(new String[]{dataDir, studyId, "config.json"}), config, "UTF-8");

        } catch (IOException e) {
            return false;
        }
        return true;
    }

    /**
     * Fetches the SurveyOrder object from the base dir. Create a new instance if non exists.
     *
     * @return a SurveyOrder or null in case of failure.
     */
    public synchronized SurveyOrder getSurveyOrder() {

        // The access order is one global file in the base directory. A missing file yields a fresh
        // empty order. A read error yields null, which markSurveyAccess treats as failure, so an
        // unreadable file is not overwritten with an empty order.
        SurveyOrder order = null;

        File source = RessourceAccessImpl.joinPath(new String[]{baseDir, "surveyaccess.json"});

        if (!source.exists()) {
            return new SurveyOrder();
        }

        try {
            order = FileUtils.readJson(source, SurveyOrder.class, "UTF-8");

        } catch (IOException e) {
            resources.logMessage(LOGLEVEL.ERROR,
                    String.format("%s [%s]", Ressources.resourceMap.get("ERR_READ_FILE"), source.getAbsolutePath()));
        }
        return order;
    }

    /**
     * Add or update a userid to the user Map of a given studyId.
     * @param studyId
     * @param userid
     * @return
     */
    public synchronized boolean markSurveyAccess(String studyId, String userid) {

        // Stores the last access time of each user per study, in epoch milliseconds, and rewrites
        // the whole file. An empty id or an unreadable order leaves the file untouched.
        if (DataUtils.isAnyEmpty(studyId) || DataUtils.isAnyEmpty(userid)) {
            return false;
        }

        SurveyOrder order;

        if ((order = getSurveyOrder()) == null) {
            return false;
        }

        Map<String, Long> table = order.get(studyId);

        if (table == null) {
            table = new HashMap<>();
            order.put(studyId, table);
        }
        // An existing timestamp for the user is replaced, so only the latest access is kept.
        table.put(userid, new Date().getTime());

        // write edited order to file
        File writer = RessourceAccessImpl.joinPath(new String[]{baseDir, "surveyaccess.json"});

        try {
            FileUtils.writeJson(writer, order, "UTF-8");
        } catch (IOException e) {
            resources.logMessage(LOGLEVEL.ERROR,
                    String.format("%s [%s]", Ressources.resourceMap.get("ERR_WRITE_FILE"), writer.getAbsolutePath()));
            return false;
        }
        return true;
    }

    /**
     * Returns a Set of String from json file. Creates a new set if none exists.
     * @param studyId the study of this
     * @param setName the json file name without extension
     * @return a new or existing string set, never null
     */
    public synchronized Set<String> loadCapiSet(String studyId, String setName) {

        // Sets live in capi/<setName>.json under the study. StringSetType hands the generic
        // Set<String> type to the JSON reader, since a class literal cannot carry the element
        // type. A read error is logged and the empty set is returned.
        File source = RessourceAccessImpl.joinPath(new String[]{dataDir, studyId, "capi", setName + ".json"});

        Set<String> data = new HashSet<>();

        if (source.exists()) {
            try {
                data = FileUtils.readJson(
                        source,
                        (new StringSetType(this)).getType(),
                        "UTF-8");

            } catch (IOException e) {
                resources.logMessage(LOGLEVEL.ERROR, "Couldn't read " + source.getAbsolutePath());
            }
        }
        return data;
    }

    public synchronized void addCapiEntries(String studyId, String setName, String... newElements) {

        File path = RessourceAccessImpl.joinPath(new String[]{dataDir, studyId, "capi", setName + ".json"});
        // Merges the stored set with the new elements and writes it back in full; repeated new
        // elements are absorbed by the set.
        Set<String> data = loadCapiSet(studyId, setName);

        for (String e : newElements) {
            if (!data.contains(e)) {
                data.add(e);
            }
        }
        try {
            FileUtils.writeJson(path, data, "UTF-8");

        } catch (IOException e) {
            resources.logMessage(LOGLEVEL.ERROR, "Couldn't write " + path.getAbsolutePath());
        }
    }

    public synchronized void removeCapiEntries(LoginID user, String studyId, String setName, String... selection) {

        File path = RessourceAccessImpl.joinPath(new String[]{dataDir, studyId, "capi", setName + ".json"});

        // Without the file there is nothing to remove. Each removed element is logged with the
        // acting user's id when a user is given. Elements not present are skipped silently.
        if (!path.exists()) {
            return;
        }
        Set<String> data = loadCapiSet(studyId, setName);

        for (String e : selection) {
            if (data.contains(e)) {
                data.remove(e);

                if (user != null) {
                    resources.logDetail(LOGLEVEL.INFO, studyId, String.format("%s removed %s from clients cache %s",
                            user.getId(), e, setName));
                }
            }
        }
        try {
            // An emptied set deletes the file instead of writing an empty array, so loadCapiSet
            // sees a missing file and an empty set the same way.
            if (data.isEmpty()) {
                if (!path.delete()) {
                    // The bare IOException routes a failed delete into the same error message as a
                    // failed write.
                    throw new IOException();
                }
            } else {
                FileUtils.writeJson(path, data, "UTF-8");
            }
        } catch (IOException e) {
            resources.logMessage(LOGLEVEL.ERROR, "Couldn't write or delete " + path.getAbsolutePath());
        }
    }

    /**
     * Duplicate all entities of a given surveyid to a new surveyid.
     * Overwrite old ressource copies, e.g. the media folder.
     *
     * @param old_surveyid
     * @param surveyid_new
     * @return
     */
    public synchronized boolean relocateSurvey(String old_surveyid, String surveyid_new) {

        // Copies the study named by surveyid_new from the storage directory into the folders named
        // by old_surveyid. surveysDir/new/new goes to dataDir/old and, when present,
        // surveysDir/new/media/new goes to archiveDir/old.
        File src = RessourceAccessImpl.joinPath(new String[]{surveysDir, surveyid_new, surveyid_new});
        File dest_data = RessourceAccessImpl.joinPath(new String[]{dataDir, old_surveyid});
        File src_media = RessourceAccessImpl.joinPath(new String[]{surveysDir, surveyid_new, "media", surveyid_new});
        File dest_media = RessourceAccessImpl.joinPath(new String[]{archiveDir, old_surveyid});

        try {
            FileUtils.copyFolder(src, dest_data, new LineBuffer());

            if (src_media.exists()) {
                FileUtils.copyFolder(src_media, dest_media, new LineBuffer());
            }
        } catch (IOException e) {
            e.printStackTrace();

            // clean up [if existing]
            if (dest_data.exists()) {
                // On any copy error, both destination folders are deleted whole, including
                // whatever they held before this call, and false is returned.
                try {
                    FileUtils.deleteFolder(dest_data);
                } catch (FileNotFoundException e1) {
                    e1.printStackTrace();
                }
            }
            if (dest_media.exists()) {
                try {
                    FileUtils.deleteFolder(dest_media);
                } catch (FileNotFoundException e1) {
                    e1.printStackTrace();
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Create a list of studies for the given login.
     *
     * @param login    the login
     * @param excludeAdmin if true, only public surveys are listed
     * @return a list of studies as a LineBuffer object, those studies are guaranteed to exist.
     */
    public synchronized LineBuffer listAccessibleSurveys(LoginID login, boolean excludeAdmin) {

        LineBuffer buffer = new LineBuffer();
        File baseDir = new File(dataDir);

        // A null login or a missing data directory gives an empty buffer. Each study folder is
        // checked through getSurveySettings, which can create or rewrite its config.json as a side
        // effect of this listing.
        if (login == null || !baseDir.isDirectory() || !baseDir.exists()) {
            return buffer;
        }

        for (File entry : baseDir.listFiles()) {

            if (entry.isDirectory()) {
                String studyId = entry.getName();
                SurveySettings settings = getSurveySettings(studyId);

                if (settings == null) {
                    continue;
                }
                // A login sees a study if it has the viewallsurveys right or is on the study's
                // access list. Studies whose settings cannot be read are skipped.
                if (login.hasRight(USERRIGHT.viewallsurveys) ||
                        settings.getAccessList().contains(login.getId())) {

                    // Reduces to: list the study unless excludeAdmin is set and the study is not
                    // public.
                    if (!excludeAdmin || (excludeAdmin && settings.isPublic())) {
                        buffer.addLine(studyId);
                    }
                }
            }
        }
        return buffer;
    }

    /**
     * Identifies the gtc table file for a given id using the table_id_assign.lst.
     * @param studyId
     * @param respid
     * @return
     */
    @Deprecated
    private File findGtcTableFile(String studyId, String respid) {

        // Looks up the table file assigned to respid, first in the study's gtc/table_id_assign.lst
        // and otherwise through resources.findLogin. If the local file exists but fails to load,
        // the default a.tab is used rather than the lookup.
        String base = "a.tab";
        LineBuffer gtcAssignment = new LineBuffer();

        File f = RessourceAccessImpl.joinPath(new String[]{dataDir, studyId, "gtc", "table_id_assign.lst"});
        if (f.exists()) {
            try {
                gtcAssignment.loadFileQuiet(f.getAbsolutePath(), "UTF-8");
            } catch (Exception e) {
                gtcAssignment = null;
            }
        } else {
            gtcAssignment = resources.findLogin(studyId, "table_id_assign.lst");
        }

        if (gtcAssignment != null) {
            gtcAssignment.rewind();

            while (gtcAssignment.hasNext()) {
                Token[] tk = Token.tokenize(gtcAssignment.next());

                // Only lines with exactly two tokens count, and the first whose leading token
                // equals respid wins. The result is always a path under the study's gtc folder,
                // whether that file exists or not.
                if (tk.length == 2 && tk[0].getText().equals(respid)) {
                    base = tk[1].getText();
                    break;
                }
            }
        }
        return RessourceAccessImpl.joinPath(new String[]{dataDir, studyId, "gtc", base});
    }

    @Deprecated
    private List<QuotaFilter> loadQuotaFilters(String studyId) {

        List<QuotaFilter> result = new LinkedList<>();
        File f = RessourceAccessImpl.joinPath(new String[]{dataDir, studyId, "quotafilter.json"});

        // A missing file or any exception during parsing leaves the empty list in place.
        // FileReader reads with the platform default charset, whereas the other JSON files here
        // are read as UTF-8.
        if (f.exists()) {
            BufferedReader br = null;
            try {
                br = new BufferedReader(new FileReader(f));
                // QuotaFilterListType hands the generic List<QuotaFilter> type to the JSON parser.
                result = DataUtils.fromJson(br, (new QuotaFilterListType(this)).getType());

            } catch (Exception e) {
                // keep the empty list
            } finally {
                if (br != null) {
                    try {
                        br.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return result;
    }

    /**
     * Delete legacy file entities from the survey data directory.
     * @param studyId
     */
    @Deprecated
    private void deleteLegacyFiles(String studyId) {

        // Paths are relative to the study folder, one of them inside its gtc subfolder. Absent
        // files are skipped, and a failed deletion is only logged.
        String[] deleteThese = {"access.lst", "idproperties.cfg", "active.cfg", "title.txt", "languages.lst",
                "gtc/table_id_assign.lst",};
        for (String f : deleteThese) {
            File g = RessourceAccessImpl.joinPath(new String[]{dataDir, studyId, f});
            if (g.exists() && !g.delete()) {
                resources.logDetail(LOGLEVEL.ERROR, studyId, "Couldn't delete " + g.getAbsolutePath());
            }
        }
    }

    /**
     * Delete legacy text file entities from the survey data directory.
     * @param studyId
     */
    @Deprecated
    private void deleteLegacyTextFiles(String studyId) {

        // Removes summary.cfg and surveystats.cfg from the study's text subfolder, and
        // quotafilter.json from the study folder itself; each failure is logged separately.
        String[] deleteThese = {"summary.cfg", "surveystats.cfg"};
        for (String f : deleteThese) {
            File g = RessourceAccessImpl.joinPath(new String[]{dataDir, studyId, "text", f});
            if (g.exists() && !g.delete()) {
                resources.logDetail(LOGLEVEL.ERROR, studyId, "Couldn't delete " + g.getAbsolutePath());
            }
        }
        String[] d = {"quotafilter.json"};

        for (String f : d) {
            File g = RessourceAccessImpl.joinPath(new String[]{dataDir, studyId, f});
            if (g.exists() && !g.delete()) {
                resources.logDetail(LOGLEVEL.ERROR, studyId, "Couldn't delete " + g.getAbsolutePath());
            }
        }
    }

    @Deprecated
    private LineBuffer readAccessList(String studyId) {

        // Returns an empty buffer when access.lst is missing or cannot be loaded.
        LineBuffer access = new LineBuffer();
        File accessFile = RessourceAccessImpl.joinPath(new String[]{dataDir, studyId, "access.lst"});

        if (accessFile.exists()) {
            try {
                access.loadFile(accessFile.getAbsolutePath(), null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return access;
    }

    @Deprecated
    private IdProperties readIdProperties(String studyId) {

        // Parses idproperties.cfg with java.util.Properties. Only the exact value yes turns a flag
        // on, so Yes or true leave it false. testMode sets useRespId and acceptUnknown sets
        // strict. urlName names the respondent id field and defaults to respid when absent or
        // empty.
        File idFile = RessourceAccessImpl.joinPath(new String[]{dataDir, studyId, "idproperties.cfg"});

        if (!idFile.exists()) {
            return null;
        }
        Properties prop = new Properties();

        try {
            FileInputStream fin = new FileInputStream(idFile);
            prop.load(fin);
            fin.close();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        IdProperties file = new IdProperties();

        String v = prop.getProperty("testMode");
        if (v != null && v.equals("yes")) {
            file.useRespId = true;
        }

        v = prop.getProperty("acceptUnknown");
        if (v != null && v.equals("yes")) {
            file.strict = true;
        }

        file.respIdField = prop.getProperty("urlName");

        if (DataUtils.isAnyEmpty(file.respIdField)) {
            file.respIdField = "respid";
        }
        return file;
    }

    /**
     * Fetch languages for the given study as list of entities.
     *
     * @param studyId the study
     * @return a list of DataEntity
     */
    @Deprecated
    private LinkedList<DataEntity> readLanguages(String studyId) {

        // Each line of languages.lst with exactly two tokens becomes one entity; other lines are
        // skipped. If reading fails midway, the entities collected so far are still returned.
        LinkedList<DataEntity> list = new LinkedList<>();

        try {
            String fn = dataDir + "/" + studyId + "/languages.lst";
            File lanff = new File(fn);
            if (lanff.exists()) {
                LineBuffer langDef = new LineBuffer();
                langDef.loadFile(fn, null);
                langDef.rewind();

                while (langDef.hasNext()) {
                    String line = langDef.next();
                    Token[] toks = Token.tokenize(line);
                    if (toks.length == 2) {
                        list.add(new DataEntity(toks[0].getText(), toks[1].getText()));
                    }
                }
                return list;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Returns the next number from lfdcount.lst (thread/survey synchronized).
     *
     * @return the next iteration step [1..infinity]
     */
    public synchronized long nextLfdCount(String studyId) {

        // Reads the single number in lfdcount.lst, increments it and writes it back, all under the
        // store's lock. Example: 41 in the file yields 42, and 42 is saved. A missing or empty
        // file starts at 1. A value that does not parse or is negative counts as 0, so the result
        // is again 1.
        File dataDirectory;
        long value = -1;
        //
        // obtain data file
        dataDirectory = RessourceAccessImpl.joinPath(new String[]{dataDir, studyId, "lfdcount.lst"});
        try {
            if (!dataDirectory.exists()) {
                value = 1;

            } else {
                LineBuffer counter = new LineBuffer();
                counter.loadFile(dataDirectory, null);
                if (counter.count() > 0) {
                    counter.rewind();
                    try {
                        value = Long.parseLong(counter.next());

                    } catch (Exception e) {
                        value = 0;
                    }
                    if (value < 0) {
                        value = 0;
                    }
                    value++;
                } else {
                    value = 1;
                }
            }
            LineBuffer result = new LineBuffer();
            result.addLine(String.valueOf(value));
            result.saveFile(dataDirectory);

        } catch (Exception e) {
            e.printStackTrace();
        }
        // -1 comes back only when loading the existing file throws before a value is computed;
        // resolveRespId treats values below 1 as failure.
        return value;
    }

    /**
     * Deletes the entire data directory for a given survey.
     * @param studyId
     */
    public final void deleteSurveyFolder(String studyId) {

        // Recursively removes the study's data folder; a missing folder only prints a stack trace.
        File p = RessourceAccessImpl.joinPath(new String[]{dataDir, studyId});

        try {
            FileUtils.deleteFolder(p);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Splits an id list at the first line whose leading word equals respid. otherEntries gets the
     * non-empty lines before it, entry is parsed from it, and entryExtras gets the non-empty lines
     * after it. Example: lines a x, b y, c z with respid b give otherEntries [a x], entry b y and
     * entryExtras [c z]. Without a match, entry stays null and every line lands in otherEntries.
     */
    private static IdFile readIdFileEntry(String path, String respid) {

        IdFile file = new IdFile();

        try {
            File baseFile = new File(path);

            if (baseFile.exists()) {
                LineBuffer respodata = new LineBuffer();
                respodata.loadFile(path, null);
                respodata.rewind();

                while (respodata.hasNext()) {

                    String s = respodata.next().trim();

                    if (s.length() > 0) {
                        String id = s;
                        // Lines are already trimmed, so a space here always follows at least one
                        // character; a line without a space is itself the id.
                        int i = s.indexOf(' ');

                        if (i > 0) {
                            id = s.substring(0, i);
                        }
                        boolean match = id.equals(respid);

                        if (match) {
                            file.entry = new IDEntry(s);
                            // The rest of the file is consumed here, so a later line with the same
                            // id goes into entryExtras instead of becoming the entry.
                            while (respodata.hasNext()) {
                                s = respodata.next().trim();
                                if (s.length() > 0) {
                                    file.entryExtras.addLine(s);
                                }
                            }
                        } else {
                            file.otherEntries.addLine(s);
                        }
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return file;
    }

    /**
     * Returns the last file name/number from lfdcount.lst.
     *
     * @return file name/number [1..infinity]
     */
    public synchronized long getLfdCount(String studyId) {

        //
        // obtain data file
        File dataDirectory = RessourceAccessImpl.joinPath(new String[]{dataDir, studyId, "lfdcount.lst"});
        LineBuffer b = new LineBuffer();
        long result = -1;

        // Reads the counter without changing it; -1 means lfdcount.lst does not exist. The first
        // line is converted by AesDecryptAction.parseLongValue.
        if (dataDirectory.exists()) {
            b.loadFile(dataDirectory, null);
            b.rewind();
            result = AesDecryptAction.parseLongValue(b.next());
        }
        return result;
    }

    /**
     * Set the value of the file name / survey counter.
     * @param studyId
     * @param counter
     */
    public synchronized void setLfdCount(String studyId, long counter) {

        // Overwrites lfdcount.lst with the single given value; the next nextLfdCount call then
        // returns counter + 1.
        File lfd_file = RessourceAccessImpl.joinPath(new String[]{dataDir, studyId, "lfdcount.lst"});
        LineBuffer out = new LineBuffer();
        out.addLine(String.valueOf(counter));
        out.saveFile(lfd_file);
    }

    /**
     * Resolves the given identifier against respm.lst (index 2) or respo.lst (index 1)
     * and updates its state, timestamp and done flag.
     * Unknown ids from respo.lst are accepted and recorded in id_unknown.lst
     * if the survey settings allow it.
     *
     * @param studyId
     * @param source  the input ID
     */
    public synchronized void resolveRespId(String studyId, IdentifierState source) {

        // Fills in source in place and returns nothing. Index 2 looks the label up in respm.lst
        // and index 1 in respo.lst. Any other index, or an empty label, leaves source unchanged.
        if (source.label == null || source.label.length() <= 0) {
            return;
        }
        if (source.index == 2) {

            File respodata = RessourceAccessImpl.joinPath(new String[]{dataDir, studyId, "respm.lst"});

            IdFile idEntry = readIdFileEntry(respodata.getAbsolutePath(), source.label);

            // A respm.lst id is never marked as used in the file. Each successful lookup takes a
            // new counter value, sets done and reports fresh. If the counter fails with a value
            // below 1, source stays as it was.
            if (idEntry.entry != null) {
                long stamp = nextLfdCount(studyId);

                if (stamp > 0) {
                    source.timestamp = stamp;
                    source.done = true;
                    source.state = IDSTATE.fresh;
                }
                return;
            }
            source.done = false;
            source.state = IDSTATE.undef;
            return;
        }
        if (source.index != 1) {
            return;
        }

        // =========== search in respo.lst and check status ====================

        File respodata = RessourceAccessImpl.joinPath(new String[]{dataDir, studyId, "respo.lst"});

        // For respo.lst, the stored state is reported back, and only a fresh entry gets a counter
        // value and is switched to active in the file.
        IdFile idEntry = readIdFileEntry(respodata.getAbsolutePath(), source.label);

        if (idEntry.entry != null) {
            source.state = idEntry.entry.state;

            // Example: a fresh entry yields state fresh, done true and a new stamp, while the file
            // now says active. A second call for the same id finds active, sets done true and
            // takes no stamp.
            if (idEntry.entry.state == IDSTATE.fresh) {
                long stamp = nextLfdCount(studyId);

                if (stamp > 0) {
                    source.timestamp = stamp;
                    source.done = true;

                    idEntry.entry.state = IDSTATE.active;
                    idEntry.save(respodata.getAbsolutePath());
                }
            } else {
                // Cancelled and active ids may continue; finished or any other state gives done
                // false and no stamp.
                source.done = idEntry.entry.state == IDSTATE.cancelled
                        || idEntry.entry.state == IDSTATE.active;
            }
            return;
        }

        SurveySettings idSettings;

        // An unknown id is accepted when the settings allow unknown ids, or in a CAPI build whose
        // interview mode is anonymous. Unreadable settings reject it.
        if ((idSettings = getSurveySettings(studyId)) != null
                && (idSettings.isAcceptUnknownIds() ||
                (BuildConfig.isCapiBuild() && idSettings.getInterviewMode() == CAPI_INTERVIEW_MODE.anonymous))) {

            // create a new entry for the unknown id
            idEntry.entry = new IDEntry();
            // The new entry is saved as active while source reports fresh. Its counter value is
            // taken without the above-zero check used for known ids.
            idEntry.entry.respid = source.label;
            idEntry.entry.state = IDSTATE.active;
            idEntry.save(respodata.getAbsolutePath());

            source.state = IDSTATE.fresh;
            source.timestamp = nextLfdCount(studyId);
            source.done = true;

            // Accepted unknown ids are appended to id_unknown.lst, one per line, which
            // purgeUnknownIds later uses to strip them from respo.lst.
            LineBuffer diff = new LineBuffer();

            try {
                File unknownFile = RessourceAccessImpl.joinPath(new String[]{dataDir, studyId, "id_unknown.lst"});
                if (unknownFile.exists()) {
                    diff.loadFile(unknownFile, null);
                }
                diff.addLine(source.label);
                diff.saveFile(unknownFile);

            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }
        // reject the id
        source.done = false;
        source.state = IDSTATE.undef;

    }

    /**
     * Clean up all potential ID/caching remains of a project.
     * @param studyId
     */
    public synchronized void purgeUnknownIds(String studyId) {

        // Resets the study's ids. Ids listed in id_unknown.lst are removed from respo.lst, every
        // remaining entry is set back to fresh, and the capi folder is deleted. id_unknown.lst is
        // deleted before respo.lst is rewritten, and any exception ends the remaining steps.
        Set<String> unknownIds = new HashSet<>();

        try {
            File unknown = RessourceAccessImpl.joinPath(new String[]{dataDir, studyId, "id_unknown.lst"});

            if (unknown.exists()) {
                LineBuffer lbUnknown = new LineBuffer();
                lbUnknown.loadFile(unknown, null);
                lbUnknown.rewind();

                while (lbUnknown.hasNext()) {
                    unknownIds.add(lbUnknown.next());
                }
                unknown.delete();
            }
            LineBuffer respo = new LineBuffer();
            File respo_lst = RessourceAccessImpl.joinPath(new String[]{dataDir, studyId, "respo.lst"});

            if (respo_lst.exists()) {
                LineBuffer lbRespo_lst = new LineBuffer();
                lbRespo_lst.loadFile(respo_lst, null);
                lbRespo_lst.rewind();

                while (lbRespo_lst.hasNext()) {
                    String line = lbRespo_lst.next().trim();

                    if (line.isEmpty()) {
                        continue;
                    }
                    IDEntry entry = new IDEntry(line);

                    // Kept entries are re-serialized with state fresh; blank lines of respo.lst
                    // are not carried into the rewritten file.
                    if (!unknownIds.contains(entry.respid)) {
                        entry.state = IDSTATE.fresh;
                        respo.addLine(entry.serialize());
                    }
                }
                respo.saveFile(respo_lst);
            }
            // The capi folder holds the sets managed by loadCapiSet, addCapiEntries and
            // removeCapiEntries, so all of them disappear here.
            FileUtils.deleteFolder(RessourceAccessImpl.joinPath(new String[]{dataDir, studyId, "capi"}));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Get the next lfdcount text string iff lfd is enabled. Returns null otherwise.
     * @param studyId
     * @return
     */
    public synchronized String getNextLfdCountText(String studyId) {

        SurveySettings settings;

        // Returns null when settings cannot be read or counting is off. The counter advances only
        // when counting is on.
        if ((settings = getSurveySettings(studyId)) == null) {
            return null;
        }

        if (settings.isCountLfd()) {
            return String.valueOf(nextLfdCount(studyId));
        }
        return null;
    }

    /**
     * Change important properties of a respondent.
     *
     * @param respid
     * @param state
     * @param password
     * @param mixedmode
     * @return
     */
    public synchronized IdChangeSet updateIdEntry(String studyId, String respid, IDSTATE state, String password, MIXEDMODE mixedmode, String interviewer) {

        // The id test and a null id are refused here, as in the other respo.lst mutators. The
        // change set is created before any field is touched. The file is rewritten even when
        // nothing changed.
        if (respid == null || respid.equals("test")) {
            return null;
        }

        File dataDirectory = RessourceAccessImpl.joinPath(new String[]{dataDir, studyId, "respo.lst"});

        IdFile file = readIdFileEntry(dataDirectory.getAbsolutePath(), respid);

        // no such user id
        if (file.entry == null) {
            return null;
        }

        IDEntry entry = file.entry;
        IdChangeSet changes = new IdChangeSet(entry);

        if (state != null && state != entry.state) {
            changes.setStateChanged(true);
            entry.state = state;
        }

        // A null or empty password means reset, and the hidden-field value leaves the stored one
        // untouched. Empty input with a stored hash flags a change and clears the hash. Empty
        // input with nothing stored flags nothing. Any other text is stored as
        // AesCipher.hashPassword of it and always flagged.
        if (DataUtils.isAnyEmpty(password)) {
            password = "";
        }
        // hidden field -- don't store the password
        if (!password.equals("*****")) {
            // take empty string as an explicit password reset
            changes.setPasswordChanged(!password.isEmpty() || !DataUtils.isAnyEmpty(entry.password));
            entry.password = password.isEmpty() ? null : AesCipher.hashPassword(password);
        }

        if (mixedmode != null && mixedmode != entry.mode) {
            changes.setMixedModeChanged(true);
            entry.mode = mixedmode;
        }
        // The XOR catches one side empty and the other set, and the second clause catches two
        // different non-null values. Example: stored null and an empty input is flagged by the
        // second clause, since empty is not equal to null, and the empty string is stored.
        if (DataUtils.isAnyEmpty(interviewer) ^ DataUtils.isAnyEmpty(entry.interviewer) ||
                interviewer != null && !interviewer.equals(entry.interviewer)) {
            changes.setInterviewerChanged(true);
            entry.interviewer = interviewer;
        }
        file.save(dataDirectory.getAbsolutePath());
        return changes;
    }

    public synchronized boolean changeInterviewers(String studyId, Map<String, String> changes) {

        LineBuffer out = new LineBuffer();
        File respofile = RessourceAccessImpl.joinPath(new String[]{dataDir, studyId, "respo.lst"});

        // A missing respo.lst counts as success. Otherwise every non-blank line is parsed and
        // written back as serialize renders it, with blank lines dropped. Ids in the map get the
        // mapped interviewer, which may be null.
        if (!respofile.exists()) {
            return true;
        }

        try {
            LineBuffer respo = new LineBuffer();
            respo.loadFile(respofile, null);
            respo.rewind();

            while (respo.hasNext()) {
                String line = respo.next().trim();

                if (line.isEmpty()) {
                    continue;
                }
                IDEntry entry = new IDEntry(line);
                String respid = entry.respid;

                if (changes.containsKey(respid)) {
                    String interviewer = changes.get(respid);

                    if (entry.interviewer != interviewer) {
                        entry.interviewer = interviewer;
                    }
                }
                out.addLine(entry.serialize());
            }
            out.saveFile(respofile);

        } catch (Exception e) {
            resources.logDetail(LOGLEVEL.ERROR, studyId,
                    "Unexpected error while changing interviewer assignments.");
            return false;
        }
        return true;
    }

    /**
     * Change the used mixed mode for a respondent id using respo.lst.
     * The mixed mode will be exchanged iff it differs from the current setting.
     *
     * @param studyId
     * @param respid
     * @param mixedmode
     * @return
     */
    public synchronized boolean changeMixedMode(String studyId, String respid, MIXEDMODE mixedmode) {

        if (DataUtils.isAnyEmpty(respid) || mixedmode == null) {
            return false;
        }

        // Delegates to the bulk method, so single and bulk changes share the interview eviction
        // step.
        Map<String, MIXEDMODE> assignments = new HashMap<>();
        assignments.put(respid, mixedmode);

        return changeMixedModes(studyId, assignments);
    }

    public synchronized boolean changeMixedModes(String studyId, Map<String, MIXEDMODE> assignments) {

        LineBuffer out = new LineBuffer();
        File respofile = RessourceAccessImpl.joinPath(new String[]{dataDir, studyId, "respo.lst"});

        // A missing respo.lst counts as success. Each listed id whose mode differs has its running
        // interviews stopped before the new mode is set. The file is then rewritten from all
        // parsed entries.
        if (!respofile.exists()) {
            return true;
        }

        try {
            LineBuffer respo = new LineBuffer();
            respo.loadFile(respofile, null);
            respo.rewind();
            while (respo.hasNext()) {
                String line = respo.next().trim();

                if (line.isEmpty()) {
                    continue;
                }

                IDEntry entry = new IDEntry(line);
                String respid = entry.respid;

                if (assignments.containsKey(respid)) {
                    MIXEDMODE mixedMode = assignments.get(respid);
                    // An unchanged mode leaves running interviews alone.
                    if (entry.mode != mixedMode) {

                        // evict the data case if settings has changed
                        session.getInterviewRegistry().stopInterviews(studyId, respid);
                        entry.mode = mixedMode;
                    }
                }
                out.addLine(entry.serialize());
            }
            out.saveFile(respofile);

        } catch (Exception e) {
            e.printStackTrace();
            resources.logDetail(LOGLEVEL.ERROR, studyId, "Unexpected error while changing mixmodes.");
            return false;
        }
        return true;
    }

    public synchronized boolean changePassword(String studyId, String respid, String password) {

        if (respid == null || respid.equals("test")) {
            return false;
        }

        File dataDirectory = RessourceAccessImpl.joinPath(new String[]{dataDir, studyId, "respo.lst"});

        IdFile idFile = readIdFileEntry(dataDirectory.getAbsolutePath(), respid);

        // no such user id
        if (idFile.entry == null) {
            return false;
        }

        // An empty password clears the stored one; checkPassword then accepts only an empty input
        // for this id.
        String hash = DataUtils.isAnyEmpty(password) ? null : AesCipher.hashPassword(password);

        idFile.entry.password = hash;
        idFile.save(dataDirectory.getAbsolutePath());
        return true;
    }

    public synchronized boolean changeIdState(String studyId, String respid, IDSTATE state) {

        if (respid == null || respid.equals("test")) {
            return false;
        }

        File dataDirectory = RessourceAccessImpl.joinPath(new String[]{dataDir, studyId, "respo.lst"});

        IdFile idFile = readIdFileEntry(dataDirectory.getAbsolutePath(), respid);

        // no such user id
        if (idFile.entry == null) {
            return false;
        }
        // The state is written as given, without checking the transition from the current one.
        idFile.entry.state = state;
        idFile.save(dataDirectory.getAbsolutePath());

        return true;
    }

    /**
     * Compare the case password with respo.lst
     *
     * @param studyId  the study
     * @param respid   the caseid
     * @param password the (not hashed!) input
     * @return true iff access is granted
     */
    public synchronized boolean checkPassword(String studyId, String respid, String password) {

        if (respid == null || respid.equals("test")) {
            return false;
        }

        // Only respo.lst is consulted. Both stored and given empty gives true, exactly one empty
        // gives false, and both set requires the hash of the input to equal the stored text. An id
        // that is not found counts as having no password.
        IDEntry entry = findIdEntry(studyId, respid, false);

        String storedPassword = entry == null ? null : entry.password;

        if (DataUtils.isAnyEmpty(storedPassword) ^ DataUtils.isAnyEmpty(password)) {
            return false;
        }

        if (DataUtils.isAnyEmpty(storedPassword, password)) {
            return true;

        }
        return storedPassword.equals(AesCipher.hashPassword(password));
    }

    public synchronized boolean removeIdEntry(String studyId, String respid, boolean mixed) {

        if (respid == null || respid.equals("test")) {
            return false;
        }
        File respFixed = RessourceAccessImpl.joinPath(new String[]{dataDir, studyId, "respo.lst"});
        File respMixed = RessourceAccessImpl.joinPath(new String[]{dataDir, studyId, "respm.lst"});

        // Works on respm.lst when mixed is set, otherwise on respo.lst. The entry is cleared and
        // the file saved whether or not the id was found, and true is returned in both cases.
        String path = mixed ? respMixed.getAbsolutePath() : respFixed.getAbsolutePath();

        IdFile idFile = readIdFileEntry(path, respid);

        idFile.entry = null;
        idFile.save(path);

        // remove the respid from the resources as well
        Set<String> respids = new HashSet<String>();
        respids.add(respid);
        // The id is also removed from the records resources keeps for the study.
        resources.removeIds(studyId, respids);

        return true;
    }

    /**
     * Finds a Id in respo.lst and sets the finished status if finished is true;
     * state: cancelled otherwise.
     *
     * @param studyId
     * @param respid
     * @param finished
     */
    public synchronized void setIdFinished(String studyId, String respid, boolean finished) {

        if (respid == null || respid.equals("test")) {
            return;
        }
        // update idstate in respo.lst
        File respodata = RessourceAccessImpl.joinPath(new String[]{dataDir, studyId, "respo.lst"});

        IdFile idFile = readIdFileEntry(respodata.getAbsolutePath(), respid);

        if (idFile.entry != null) {
            // Only an existing entry changes: finished true records finished, false records
            // cancelled.
            idFile.entry.state = finished ? IDSTATE.finished : IDSTATE.cancelled;
            idFile.save(respodata.getAbsolutePath());
        }
    }

    public synchronized void setIdActive(String studyId, String respid) {

        // update idstate in respo.lst
        File respodata = RessourceAccessImpl.joinPath(new String[]{dataDir, studyId, "respo.lst"});

        // A respid that matches no line, including null, changes nothing.
        IdFile idFile = readIdFileEntry(respodata.getAbsolutePath(), respid);

        if (idFile.entry != null) {
            idFile.entry.state = IDSTATE.active;
            idFile.save(respodata.getAbsolutePath());
        }
    }

    /**
     * Generate a batch of new ids for a given study iff they don't exist yet.
     *
     * @param studyId
     * @param countIds
     * @return
     */
    public synchronized IDUploadResult generateIds(String studyId, int countIds) {
        // Ids are random 32-character strings over the 62-symbol alphabet; start and end are
        // unused on this path.
        return generateIdsInternal(studyId, false, countIds, 0, 0);
    }

    /**
     * Generate a batch of new ids for a given study iff they don't exist yet. The ids are drawn
     * from the given range.
     *
     * @param studyId
     * @param countIds
     * @param start
     * @param end
     * @return
     */
    public synchronized IDUploadResult generateNumericIds(String studyId, int countIds, long start, long end) {
        // Ids are decimal numbers drawn from start to end inclusive.
        return generateIdsInternal(studyId, true, countIds, start, end);
    }

    private synchronized IDUploadResult generateIdsInternal(String studyId, boolean numeric, int countIds, long start, long end) {

        // Only respo.lst is read, so new ids are checked against fixed ids but not against
        // respm.lst. New ids are appended after the existing entries in a LinkedHashMap, and the
        // whole respo.lst is rewritten once at the end.
        List<IDEntry> entries = readIdEntries(studyId, false);
        Set<String> respids = new HashSet<String>();

        for (IDEntry e : entries) {
            respids.add(e.respid);
        }

        int count = 0;
        int attempts = 0;
        IDUploadResult result = new IDUploadResult();
        Map<String, IDEntry> idPool = new LinkedHashMap<>();
        entries.forEach(e -> idPool.put(e.respid, e));

        // attempts resets after every accepted id, so the loop gives up only after 100 collisions
        // in a row. It may return fewer ids than asked; the result lists exactly those added.
        while (attempts < 100 && count < countIds) {
            attempts++;
            String id;

            if (numeric) {
                // Maps Math.random into the inclusive range. Start 1000 and end 1009 give a width
                // of 10; a draw of 0.57 becomes 5.7, truncated to 5, so the id is 1005.
                id = String.valueOf(start + (long) (Math.random() * (end - start + 1)));
            } else {
                id = randomAlphanumeric(32);
            }

            if (!respids.contains(id)) {

                // increase the number of add entries
                count++;

                // reset retry counter
                attempts = 0;

                respids.add(id);
                idPool.put(id, new IDEntry(id));
                result.getIdsAdded().add(id);
            }
            // try another random id
        }

        // write the id list back to disk
        writeIdMap(idPool, studyId, false);

        return result;
    }

    private synchronized List<IDEntry> getAllIdEntries(String studyId) {
        // Multi-mode entries from respm.lst come first, then those of respo.lst, each tagged by
        // readIdEntries.
        List<IDEntry> all = new LinkedList<>();
        all.addAll(readIdEntries(studyId, true));
        all.addAll(readIdEntries(studyId, false));
        return all;
    }

    public synchronized List<IDEntry> getIdEntriesPage(String studyId, DataTablesRequest request) {

        // get all entries from respo.lst and respm.lst
        List<IDEntry> all = getAllIdEntries(studyId);

        // recordsTotal counts every id before filtering. recordsFiltered, set at the end, counts
        // every id that passes all filters, not just those on the returned page.
        request.setRecordsTotal(all.size());

        List<IDEntry> selection = new LinkedList<>();

        String search = request.getSearchValue();
        // The search is a case-insensitive substring test on respid, e.g. AB matches xab1.
        boolean searchValueSet = DataUtils.isAnyEmpty(search) ? false : true;

        if (searchValueSet) {
            search = search.toLowerCase();
        }

        int selected = 0;

        for (IDEntry idEntry : all) {

            // apply filters to the array
            if (searchValueSet && !searchValueSet || (searchValueSet &&
                    !idEntry.respid.toLowerCase().contains(search))) {
                continue;
            }

            // A requested state keeps only entries in exactly that state.
            if (request.getState() != null && request.getState() != idEntry.state) {
                continue;
            }

            // && binds tighter than ||, so an entry passes when single ids are requested and it is
            // single, or multi ids are requested and it is multi. Entries of an unrequested kind
            // are not counted.
            if (request.getSingle() && !idEntry.isMulti() || request.getMulti() && idEntry.isMulti()) {
                // With start 10 and length 5, the 11th to 15th passing entries are returned, since
                // selected must exceed start and the page must not yet be full.
                selected++;

                // check for pagination paremeters
                if (selection.size() >= request.getLength() || selected <= request.getStart()) {
                    continue;
                }
                selection.add(idEntry);
            }
        }
        request.setRecordsFiltered(selected);

        return selection;
    }

    public synchronized IDEntry findIdEntry(String studyId, String respid, boolean multi) {

        // A linear scan in which the first entry with an equal respid wins; the file is read again
        // on every call.
        for (IDEntry e : readIdEntries(studyId, multi)) {
            if (e.respid.equals(respid)) {
                return e;
            }
        }
        return null;
    }

    public synchronized LineBuffer openIdFile(String studyId, boolean multi) {

        File respFixed = RessourceAccessImpl.joinPath(new String[]{dataDir, studyId, "respo.lst"});
        File respMixed = RessourceAccessImpl.joinPath(new String[]{dataDir, studyId, "respm.lst"});

        String filename = multi ? respMixed.getAbsolutePath() : respFixed.getAbsolutePath();
        LineBuffer lb = new LineBuffer();

        // A load failure is swallowed, and the buffer is used as it stands; it is rewound either
        // way so iteration begins at its first line.
        try {
            lb.loadFileQuiet(filename, null);
        } catch (Exception e) {
            // don't log, simply continue with an empty buffer
        }
        lb.rewind();

        return lb;
    }

    /**
     * Read all entries from the study Id list (respo.lst or respm.lst).
     * @param studyId
     * @param multi
     * @return
     */
    public synchronized List<IDEntry> readIdEntries(String studyId, boolean multi) {

        LineBuffer lb = openIdFile(studyId, multi);
        List<IDEntry> entries = new LinkedList<>();

        while (lb.hasNext()) {
            IDEntry entry = new IDEntry(lb.next());
            // Entries whose parsed respid is empty are dropped; setMulti tags each entry with the
            // file it came from.
            if (!entry.respid.isEmpty()) {
                entry.setMulti(multi);
                entries.add(entry);
            }
        }
        return entries;
    }

    private synchronized Map<String, IDEntry> readIdEntryMap(String studyId, boolean multi) {

        LineBuffer lb = openIdFile(studyId, multi);
        Map<String, IDEntry> entries = new LinkedHashMap<>();

        while (lb.hasNext()) {
            IDEntry entry = new IDEntry(lb.next());
            if (!entry.respid.isEmpty()) {
                entry.setMulti(multi);
                // A repeated respid replaces the earlier value but keeps its original position, as
                // LinkedHashMap does for an existing key. The rewritten file therefore holds one
                // line per id.
                entries.put(entry.respid, entry);
            }
        }
        return entries;
    }

    private synchronized void deleteIdFile(String studyId, boolean multi) {

        // mergeIdEntries calls this just before writeIdMap writes the same file again.
        File f = RessourceAccessImpl.joinPath(new String[]{dataDir, studyId, multi ? "respm.lst" : "respo.lst"});

        if (f.exists()) {
            f.delete();
        }
    }

    public synchronized void deleteSurveyIds(String studyId) {

        File respo = RessourceAccessImpl.joinPath(new String[]{dataDir, studyId, "respo.lst"});

        if (respo.exists()) {
            respo.delete();
        }
        File respm = RessourceAccessImpl.joinPath(new String[]{dataDir, studyId, "respm.lst"});

        if (respm.exists()) {
            respm.delete();
        }
        // Besides the two files, the ids resources holds for the study are cleared.
        resources.clearIds(studyId);
    }

    /**
     * Imports respids from an external csv file [id fixed mixmode].
     *
     * @param inputStream
     * @param studyId
     * @param purgeIds
     * @param purgeAll
     * @return
     */
    public synchronized IDUploadResult importIdCsv(InputStream inputStream, String studyId, boolean purgeIds, boolean purgeAll) {

        // Reads a semicolon-separated CSV with double-quote quoting. Valid rows become fixed
        // entries (T = s) or mixed entries (T = m). After reading, these are merged into respo.lst
        // and respm.lst. Each row's cells are kept in allUploads for the group import at the end.
        IDUploadResult result = new IDUploadResult();

        if (inputStream == null) {
            return result;
        }
        CSVReader reader = null;
        List<IDEntry> fixedEntries = new LinkedList<>();
        List<IDEntry> mixedEntries = new LinkedList<>();
        String[] p = null;

        // startRow ends as the index of the first column after the recognised id columns; it
        // starts at 2 for ID and T.
        int startRow = 2;
        boolean assignPassword = false;
        boolean assignMode = false;
        boolean assignInterviewer = false;

        // use this map to determine if we already encountered a entity/respid
        Map<String, String[]> allUploads = new HashMap<String, String[]>();

        try {
            reader = new CSVReader(FileUtils.openReader(inputStream), ';', '\"');
            p = reader.readNext();
            boolean validHeaders = false;

            // The header must begin with ID and T in any case. PW is recognised only right after
            // T, MODE only right after PW, and INT only right after MODE. Thus
            // ID;T;PW;MODE;age;city gives startRow 4 with two extra columns, while ID;T;MODE
            // leaves MODE as an extra column.
            if (p != null && p.length >= startRow && p[0].equalsIgnoreCase("ID") && p[1].equalsIgnoreCase("T")) {
                validHeaders = true;

                if (p.length >= startRow + 1 && p[startRow].equalsIgnoreCase("PW")) {
                    assignPassword = true;
                    startRow++;
                    if (p.length >= startRow + 1 && p[startRow].equalsIgnoreCase("MODE")) {
                        assignMode = true;
                        startRow++;
                        if (p.length >= startRow + 1 && p[startRow].equalsIgnoreCase("INT")) {
                            assignInterviewer = true;
                            startRow++;
                        }
                    }
                }
                // extra columns must match the reference headers
                String[] refHeaders;
                // When resources lists reference headers, the header needs refHeaders.length +
                // startRow - 1 columns, and column idx is compared with refHeaders[idx - (startRow
                // - 1)]. With startRow 4 and three reference headers, columns 4 and 5 must equal
                // reference headers 1 and 2. Without reference headers, extra columns are accepted
                // as they are.
                if (p.length > startRow && (refHeaders = resources.listHeaders(studyId)) != null) {
                    for (int idx = startRow; idx < p.length; idx++) {

                        if (p.length != refHeaders.length + (startRow - 1)) {
                            validHeaders = false;
                            break;
                        }
                        if (!p[idx].equals(refHeaders[idx - (startRow - 1)])) {
                            validHeaders = false;
                        }
                    }
                }
            }
            // A rejected header records one error and imports no rows, though the merges and the
            // group import below still run with empty input.
            if (!validHeaders) {
                result.getErrLog().add(Ressources.resourceMap.get("ERR_INVALID_CSV_HEADER"));
            } else {

                Set<String> interviewers = new HashSet<String>();
                // Interviewers are taken from the study's access list. When the settings cannot be
                // read the set stays empty, and any row naming an interviewer is ignored.
                if (assignInterviewer) {
                    SurveySettings settings;
                    if ((settings = getSurveySettings(studyId)) != null) {
                        for (String user : settings.getAccessList()) {
                            interviewers.add(user);
                        }
                    }
                }
                String[] line;

                while ((line = reader.readNext()) != null) {

                    String respid = line.length > 0 ? line[0] : "";
                    // A row needs as many cells as the header, a non-empty id, and T equal to s or
                    // m in any case. Otherwise it is ignored both as id and as preload and marked
                    // null in allUploads.
                    String mixedModus = line.length > 1 ? line[1].toLowerCase() : "";

                    //
                    // validate input from line
                    if (line.length != p.length ||
                            respid.isEmpty() || !mixedModus.equals("s") && !mixedModus.equals("m")) {
                        result.getIdsIgnored().add(respid);
                        result.getPreloadsIgnored().add(respid);
                        allUploads.put(respid, null); // mark entity empty
                        continue;
                    }
                    // Ids with characters outside isValidRespid's set are rejected the same way.
                    if (!isValidRespid(respid)) {
                        result.getIdsIgnored().add(respid);
                        result.getPreloadsIgnored().add(respid);
                        allUploads.put(respid, null); // mark entity empty
                        continue;
                    }
                    // A repeated id in the file flags only its preload as ignored. The row is
                    // still parsed and imported, and its cells replace the earlier ones in
                    // allUploads.
                    if (allUploads.containsKey(respid)) {
                        result.getPreloadsIgnored().add(respid);
                    }
                    // mark entity processed
                    allUploads.put(respid, line);

                    // parseEntry reads the optional password, mode and interviewer columns
                    // according to the flags found in the header; a null result rejects the row.
                    IDEntry idLine = IDEntry.parseEntry(line, assignPassword, assignMode,
                            assignInterviewer);

                    if (idLine == null) {
                        result.getIdsIgnored().add(respid);
                        result.getPreloadsIgnored().add(respid);
                        allUploads.put(respid, null); // mark entity empty
                        continue;
                    }
                    if (assignInterviewer) {
                        // filter access to interviewers (if needed)
                        String assignedInterviewer = idLine.interviewer;

                        // An empty interviewer cell is allowed; a named interviewer must be on the
                        // access list.
                        if (!DataUtils.isAnyEmpty(assignedInterviewer) &&
                                !interviewers.contains(assignedInterviewer)) {
                            result.getIdsIgnored().add(respid);
                            result.getPreloadsIgnored().add(respid);
                            allUploads.put(respid, null); // mark entity empty
                            continue;
                        }
                    }
                    if (mixedModus.equals("s")) {
                        fixedEntries.add(idLine);
                    } else {
                        mixedEntries.add(idLine);
                    }
                }
            }

        } catch (Exception e) {
            // Any exception, including malformed CSV, aborts the import before merging, so a
            // partly read file adds no ids.
            e.printStackTrace();
            result.getErrLog().add(e.toString());
            return result;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    // NOP
                }
            }
        }

        // Fixed and mixed lists go to their own files; purgeIds becomes mergeIdEntries' replace
        // flag and purgeAll its anyMode flag.
        result.merge(mergeIdEntries(fixedEntries, studyId, false, purgeIds, purgeAll));
        result.merge(mergeIdEntries(mixedEntries, studyId, true, purgeIds, purgeAll));

        // The group import receives the header, every row's cells keyed by id (null for rejected
        // rows) and the index of the first extra column.
        result.merge(resources.importIdGroups(studyId, p, allUploads, startRow));

        return result;
    }

    public static boolean isValidRespid(String respid) {
        // Must match in full, ignoring case: one or more letters, digits, hyphens or underscores
        // and nothing else. ab-12_X passes, while a b and the empty string fail.
        return respid.matches("(?i)[-_a-z0-9]+");
    }

    /**
     * Merge IDEntries into an existing or new respo.lst file. IDEntries may also be exchanged depending
     * on the replace mode.
     *
     * @param entries
     * @param studyId
     * @param mixed
     * @param replace
     * @param anyMode
     */
    public synchronized IDUploadResult mergeIdEntries(List<IDEntry> entries, String studyId, boolean mixed, boolean replace, boolean anyMode) {

        IDUploadResult result = new IDUploadResult();
        IDEntry idLine;
        // A null or empty list reads and writes nothing. Otherwise the target file is loaded as an
        // ordered map, and each incoming entry is added or merged. The file is then deleted and
        // rewritten from the map.
        if (entries == null || entries.isEmpty()) {
            return result;
        }

        Map<String, IDEntry> oldIds = readIdEntryMap(studyId, mixed);

        for (IDEntry entry : entries) {

            String respid = entry.respid;
            String respidKey = entry.respid;
            idLine = entry;

            // Invalid ids are only reported as ignored and never reach the file.
            if (!isValidRespid(respidKey)) {
                result.getIdsIgnored().add(respidKey);
                continue;
            }
            // New ids are appended in input order after the existing ones.
            if (!oldIds.containsKey(respidKey)) {
                // completely new
                oldIds.put(respidKey, idLine);
                result.getIdsAdded().add(respidKey);
                continue;
            }

            // resolve conflicts
            IDEntry oldLine = oldIds.get(respidKey);
            // mergeFrom updates the stored entry from the incoming one under the replace and
            // anyMode flags; its boolean result decides whether a loaded interview is pushed on.
            boolean proceedTimeout = oldLine.mergeFrom(idLine, replace, anyMode);

            if (proceedTimeout) {

                // proceed if the case is already in memory
                QuestionnaireView view = session.getInterviewRegistry().getInterview(studyId, respid);

                // Only an interview already held by the registry is advanced with completePage. A
                // failure is logged to that interview's script, and the merge continues.
                if (view != null) {

                    try {
                        view.completePage();
                    } catch (Exception e) {
                        view.getScript().logError("Timeout failed.");
                        e.printStackTrace();
                    }
                }
            }
            result.getIdsMerged().add(respidKey);
        }
        // Every id, old and new, is written back in map order, so the file ends up holding exactly
        // the merged set.
        deleteIdFile(studyId, mixed);
        writeIdMap(oldIds, studyId, mixed);

        return result;
    }

    /**
     * Update respo.lst respm.lst
     * @param idPool
     * @param studyId
     * @param mixedmode
     */
    private void writeIdMap(Map<String, IDEntry> idPool, String studyId, boolean mixedmode) {

        // An empty map writes nothing, leaving the target file as it is.
        if (idPool.isEmpty()) {
            return;
        }
        LineBuffer newList = new LineBuffer();

        // update respo.lst
        for (IDEntry entry : idPool.values()) {

            if (mixedmode) {
                // respm has only one column (respid)
                newList.addLine(entry.respid);
            } else {
                newList.addLine(entry.serialize());
            }
        }
        File respoFixed = RessourceAccessImpl.joinPath(new String[]{dataDir, studyId, "respo.lst"});
        File respoMixed = RessourceAccessImpl.joinPath(new String[]{dataDir, studyId, "respm.lst"});
        // The flag only picks the target file and the line format; either way one entry is written
        // per line, in map order.
        String respoPath = mixedmode ? respoMixed.getAbsolutePath() : respoFixed.getAbsolutePath();

        try {
            // A failed save is only printed; the calling methods still return their results as
            // usual.
            newList.saveFile(new File(respoPath));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Generate a random alphanumerical string of 32 symbols.
     *
     * @param symbols
     * @return
     */
    private static String randomAlphanumeric(final int symbols) {

        // Builds exactly 32 characters, each an independent uniform draw from the 62 symbols,
        // giving 62^32 possible ids; collisions with existing ids are handled in
        // generateIdsInternal.
        char[] buffer = new char[32];

        for (int i = 0; i < 32; i++) {
            buffer[i] = ALPHABET[RANDOM.nextInt(ALPHABET.length)];
        }
        return new String(buffer);
    }
}
