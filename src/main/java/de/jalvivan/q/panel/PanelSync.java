/*
 * Synchronises one survey with CSV files exchanged through two fixed directories, and sends
 * reminder e-mails. As a thread, run imports any waiting incoming CSV once, then every 30 minutes
 * checks for a new day and starts Timers for that day's 01:00 and 13:00, each handing this
 * instance to a SyncTask with a flag that is false for 01:00 and true for 13:00. Importing reads
 * the first incoming CSV into ServerConfig rows keyed by respondent ID, applies interviewer,
 * preload and mode changes through access, and raises the survey version. Exporting writes one CSV
 * row per unused identifier. Errors are gathered in a log list that decides whether later steps
 * run and whether an alert mail goes out, and a reminder table records when each respondent was
 * reminded.
 */
package de.jalvivan.q.panel;

import com.opencsv.CSVWriter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Timer;

import javax.mail.MessagingException;
import javax.mail.Session;

import de.jalvivan.q.iab.ServerConfig;

import quabedex.base.DataEntity;
import quabedex.base.DataIdentifier;
import quabedex.base.LoginID;
import quabedex.base.RessourceAccess;
import quabedex.base.RessourceAccessImpl;
import quabedex.base.SurveyInfo;
import quabedex.base.database.DatabaseBackend;
import quabedex.base.enums.LOGLEVEL;
import quabedex.base.enums.MIXEDMODE;
import quabedex.base.enums.SYSVARS;
import quabedex.base.enums.USERROLE;
import quabedex.base.json.model.IDEntry;
import quabedex.base.json.model.SurveySettings;
import quabedex.base.misc.DataUtils;
import quabedex.base.misc.FileUtils;
import quabedex.base.misc.MailSender;
import quabedex.html.server.SurveyServer;

/**
 * Runs as its own thread; run needs context and access set beforehand, since it calls both at
 * once. The package-visible methods importIncoming, exportOutgoing, sendReminders, writeCsvFile
 * and loadAllReminders can also be called from outside the thread.
 */
public final class PanelSync extends Thread {
	/**
	 * Shared by the version bump and the output file names; it yields an eight-digit day string
	 * that both turn into a number or a prefix.
	 */
	private static final DateFormat dayFormat = new SimpleDateFormat("yyyyMMdd", Locale.GERMANY);
	/**
	 * Formats the reminder column of the export, e.g. a reminder stored one second after midnight
	 * becomes the day string, a space and 000001.
	 */
	private static final DateFormat dateTimeFormat = new SimpleDateFormat("yyyyMMdd HHmmss", Locale.GERMANY);
	
	/**
	 * Survey key passed to every access and logging call, and the prefix of the reminder database
	 * name built by reminderTableName.
	 */
	private static final String SURVEY="21010501";
		
	/**
	 * Target of the export; when it does not exist writeCsvFile falls back to the working
	 * directory.
	 */
	private static final File outgoingDir = new File("/home/dataexchange/toContoso");
	/**
	 * Source of the import; files that were read without error are moved into its "processed"
	 * subdirectory.
	 */
	private static final File incomingDir = new File("/home/dataexchange/fromContoso");
	
	/**
	 * Only queried for isAccepting, which ends the checker loop, and passed to DatabaseBackend
	 * when a connection is opened.
	 */
	private SurveyServer context;
	RessourceAccess access;
	/**
	 * Appears only in the start and stop log lines, so that both can be matched to the same run.
	 */
	private long syncStamp;
	String contactName, mailFrom, mailPassword;
	
	@Override
	public final void run() {
		Calendar cal;
		// Both calls run before the first sync, so the reminder table exists before importIncoming
		// or a timer task could read it.
		DatabaseBackend.nodataDir(reminderTableName());
		createReminderTable();
		DateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.GERMANY);
		// Captured once at thread start; only on the first day does it keep past time points from
		// being scheduled.
		Date currentTime = new Date();
		
		access.logDetail(LOGLEVEL.INFO, SURVEY, "Starting FBK sync. "+syncStamp);
		
		access.logDetail(LOGLEVEL.INFO, SURVEY, String.format("Sync directory [%s] %sfound!", outgoingDir.getAbsolutePath(),
				outgoingDir.exists() ? "" : "not "));
		access.logDetail(LOGLEVEL.INFO, SURVEY, String.format("Sync directory [%s] %sfound!", incomingDir.getAbsolutePath(),
				incomingDir.exists() ? "" : "not "));

		//Startup sync!
		access.logDetail(LOGLEVEL.INFO, SURVEY, "FBK SCHEDULE: NOW (STARTUP)");
		// The startup import runs on this thread and blocks until it finishes; the loop and its
		// timers only begin afterwards.
		importIncoming();
		
		access.logDetail(LOGLEVEL.INFO, SURVEY, "STARTUP FINISHED");
				
		cal = Calendar.getInstance(Locale.GERMANY);
		int lastDay=-1;
		
		//checker loop
		while (context.isAccepting()) {
			try {
				cal = Calendar.getInstance(Locale.GERMANY);
				// Uses the day of the year only to detect a change; going from the last day of a
				// year to day 1 still counts as new.
				int today = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
				// Because of the sleep below, a new day is noticed up to 30 minutes after
				// midnight, which is still before the 01:00 slot.
				if (today!=lastDay) {  //new day: schedule today's syncs
					lastDay = today;
					Date start=null;
					Date end=null;
					try {
						// Builds today's 01:00 and 13:00 from the calendar fields; MONTH is
						// zero-based, hence the +1.
						start = timeFormat.parse(String.format("%04d-%02d-%02d 01:00:00", 
								cal.get(Calendar.YEAR),
								cal.get(Calendar.MONTH)+1,
								cal.get(Calendar.DAY_OF_MONTH)));
						end = timeFormat.parse(String.format("%04d-%02d-%02d 13:00:00", 
								cal.get(Calendar.YEAR),
								cal.get(Calendar.MONTH)+1,
								cal.get(Calendar.DAY_OF_MONTH)));
					} catch (ParseException e) {
						e.printStackTrace();
					}
					
					//schedule only the time points of today that lie after the thread's start
					if (currentTime.before(start)) {
						scheduleSync(timeFormat, start, false);
					}
					if (currentTime.before(end)) {
						scheduleSync(timeFormat, end, true);
					}
				}
				// Sleeps 1,800,000 ms, i.e. 30 minutes; an interrupt only ends the sleep early,
				// and the loop then re-checks isAccepting.
				Thread.sleep(1800000L);
			} catch (InterruptedException ignore) {}
		}
		
		// Timers that were already started are not cancelled here, so tasks already scheduled for
		// today can still run after this message.
		access.logMessage(LOGLEVEL.INFO, "Stopping FBK sync. "+syncStamp);
	}
		
	/**
	 * Starts one Timer per call, so each scheduled time point gets its own timer thread; a null
	 * time is only skipped.
	 */
	private void scheduleSync(DateFormat timeFormat, Date time, boolean outgoing) {
		if (time!=null) {
			access.logDetail(LOGLEVEL.INFO, SURVEY, "FBK SCHEDULE: "+timeFormat.format(time));
			Timer ordertimer = new Timer();		
			if (outgoing) ordertimer.schedule(new SyncTask(this,true), time); 
			else ordertimer.schedule(new SyncTask(this,false), time);
		}		
	}
	
	/**
	 * Returns the header row followed by one row per unused identifier whose data file has all six
	 * variables. Any identifier without a data file or with a missing variable adds a log entry,
	 * and exportOutgoing then writes nothing. The list is never empty, because the header is
	 * always added.
	 */
	private List<String[]> buildExportRows(List<String> log) {
		List<String[]> exportRows = new LinkedList<String[]>();
		
		// Column order here must match the order of values in each row built below.
		final String[] HEADERS = new String[] {"zugangscode", "stkz", "idnum", "uploadstatus", "status", 
				"zuploadstatus", "zstatus", "reminder"};
		exportRows.add(HEADERS);
		
		for (DataIdentifier dataID : access.listUnusedIdentifiers(SURVEY)) {
			String respID = dataID.respid;
			SurveyInfo surveyInfo = access.findDataFile(SURVEY, dataID);
			if (surveyInfo!=null) {
				DataEntity stkz, idnum, uploadstatus, status, zuploadstatus, zstatus;
				stkz = surveyInfo.findVariable("stkz");
				idnum = surveyInfo.findVariable("idnum");
				uploadstatus = surveyInfo.findVariable("uploadstatus");
				status = surveyInfo.findVariable("status");
				// The two Z variables are looked up with a capital Z, while their export headers
				// are lowercase.
				zuploadstatus = surveyInfo.findVariable("Zuploadstatus");
				zstatus = surveyInfo.findVariable("Zstatus");
				if (stkz!=null && idnum!=null && uploadstatus!=null && status!=null && zuploadstatus!=null && zstatus!=null) {
					//row is ready for export
					String stkzVal = stkz.getValue().trim();
					String idnumVal = idnum.getValue().trim();
					String uploadstatusVal = uploadstatus.getValue().trim();
					String statusVal = status.getValue().trim();
					String zuploadstatusVal = zuploadstatus.getValue().trim();
					String zstatusVal = zstatus.getValue().trim();
					
					//replace 'm' with empty string
					if (idnumVal.equals("m")) idnumVal = "";
					if (uploadstatusVal.equals("m")) uploadstatusVal = "";
					if (statusVal.equals("m")) statusVal = "";
					if (zuploadstatusVal.equals("m")) zuploadstatusVal = "";
					if (zstatusVal.equals("m")) zstatusVal = "";
					
					String reminderVal;
					// Opens one database connection per identifier; an empty cell means no
					// reminder was recorded or the lookup failed.
					Date reminderDate = loadReminderDate(respID);
					if (reminderDate==null) {
						reminderVal = "";
					} else {
						reminderVal = dateTimeFormat.format(reminderDate);
					}
					
					String[] row = new String[] {respID, stkzVal, idnumVal, uploadstatusVal, statusVal,
							zuploadstatusVal, zstatusVal, reminderVal};
					exportRows.add(row);
				} else {
					log.add("SYNC: Missing Variables in "+respID);
				}
			} else {
				log.add("SYNC: InterviewDataObject not found " +respID);
			}
		}					
		
		return exportRows;
	}
	
	/**
	 * Reads only the first CSV after sorting, turning each data line into a ServerConfig and
	 * keeping the last one per URL. If that leaves the log empty the rows are applied; if the log
	 * is still empty afterwards, that CSV and every later CSV in the directory are moved to
	 * "processed". The caller must pass an empty log, since each check here tests emptiness rather
	 * than new entries.
	 */
	private void processIncomingFiles(List<String> log) {
		File[] incomingFiles = incomingDir.listFiles();
		// listFiles gives null when the directory is missing or unreadable; the import then does
		// nothing and logs nothing.
		if (incomingFiles == null) {
			return;
		}
		// The order set by this comparator decides which CSV is the one that gets read.
		Arrays.sort(incomingFiles, new de.jalvivan.q.iab.FileNameComparator(this));
		//only the first CSV file is read; the following ones are moved along if it was processed without errors
		boolean recurse=true;
		boolean processed=false;
		for (File incomingFile : incomingFiles) {
			if (incomingFile.isFile() && incomingFile.getName().toLowerCase().endsWith(".csv")) {
				if (recurse) {
					recurse=false;
					// Keyed by URL, which serves as respondent ID: a later line with the same URL
					// replaces the earlier one but keeps its first position.
					Map<String, ServerConfig> configMap= new LinkedHashMap<String, ServerConfig>();
					BufferedReader reader = null;;
					try {
						reader = new BufferedReader(new InputStreamReader(
								new FileInputStream(incomingFile), "UTF-8"));
						String line;
						int lineNumber=0;
						access.logDetail(LOGLEVEL.INFO, SURVEY, "Reading " +incomingFile.getAbsolutePath());
						while ((line = reader.readLine())!=null) {
							lineNumber ++;
							if (lineNumber>1 && !line.isEmpty()) {  //first line: HEADERS; skip empty lines

								String[] row = DataUtils.parseCsvRow(line);
								ServerConfig serverConfig = ServerConfig.fromArray(row);
								// A null from fromArray marks a row that could not be converted;
								// it is logged and the remaining lines are still read.
								if (serverConfig==null) {
									log.add(String.format("Bad line %d in %s", lineNumber, incomingFile.getAbsolutePath()));
								} else {
									//rows with survey code 17 are skipped
									String survey = serverConfig.getSurvey();
									// Rows whose survey field is "17" are dropped without a log
									// entry and so change nothing.
									if (!survey.equals("17")) {
										configMap.put(serverConfig.getUrl(), serverConfig);
									}
								}
							}
						}					
					} catch (Exception e) {
						e.printStackTrace();
						log.add(String.format("Error reading %s", incomingFile.getAbsolutePath()));
					} finally {
						if (reader!=null) {
							try {
								reader.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
					// Any bad line or read error leaves an entry in the log, so nothing from this
					// file is applied.
					if (log.isEmpty())  {
						access.logDetail(LOGLEVEL.INFO, SURVEY, incomingFile.getAbsolutePath()+ " read without errors");
						applyImportedData(configMap, log);
					}

					// Set only while handling the first CSV; a failed move later adds to the log
					// but does not change this flag.
					processed = log.isEmpty();

					if (processed) {
						access.logDetail(LOGLEVEL.INFO, SURVEY, incomingFile.getAbsolutePath()+ " processed without errors");
					}
				}
				if (processed) {
					// Example: incoming/a.csv goes to incoming/processed/a.csv; the subdirectory
					// is created if needed.
					File processedFile = RessourceAccessImpl.joinPath(new String[] {incomingDir.getAbsolutePath(), "processed", incomingFile.getName()});
					if (!processedFile.getParentFile().exists()) {
						processedFile.getParentFile().mkdirs();
					}
					if (!incomingFile.renameTo(processedFile)){
						log.add(String.format("Couldn't move %s to %s", incomingFile.getAbsolutePath(), processedFile.getAbsolutePath()));
					}
				}
			}
		}
	}
		
	/**
	 * Collects the IDs of every known login, across all surveys, so that new group names can be
	 * told apart.
	 */
	private Set<String> loadLoginNames() {
		Set<String> nameSet = new HashSet<String>();
		
		for (LoginID loginID:access.listLogins()) {
			nameSet.add(loginID.getId());
		}
		
		return nameSet;
	}
	
	/**
	 * Maps respondent ID to its entry for the flag value false; with duplicate respids the last
	 * entry wins.
	 */
	private Map<String, IDEntry> loadIdEntries() {
		Map<String, IDEntry> idMap = new HashMap<String, IDEntry>();
		List<IDEntry> entries = access.listIdsByFlag(SURVEY, false);
		for (IDEntry entry : entries) {
			idMap.put(entry.respid, entry);
		}		
		return idMap;
	}
	
	/**
	 * Compares each imported row with the stored state and collects four kinds of change: new
	 * logins, interviewers to assign to the survey, respondents whose interviewer changed, and
	 * changed "selbst"/"welle" preloads with their mode. The changes are applied after the loop,
	 * and the survey version is raised only if something changed and the log is still empty.
	 */
	private void applyImportedData(Map<String, ServerConfig> configMap, List<String> log){
		Set<String> allInterviewers = new HashSet<String>();
		// Interviewers already assigned to this survey, as opposed to allNames, which covers all
		// logins.
		for (LoginID loginInfo : access.listLoginIds(SURVEY)) {
			allInterviewers.add(loginInfo.getId());
		}	
		
		Set<String> allNames = loadLoginNames();
		Map<String, IDEntry> oldConfigs = loadIdEntries();
		
		Set<String> opaqueIDs = new HashSet<String>();
		for (String resp : configMap.keySet()) {
			opaqueIDs.add(resp);
		}		
		// Preloads of the imported respondent IDs, used below to compare the old "selbst" and
		// "welle" with the new values.
		Map<String, Map<String, String>> configs = access.getIdAttributeMap(SURVEY, opaqueIDs);
		
		//set of interviewers to be assigned to survey. this is applied to surveysettings, if there's any change!
		Set<String> assignInt = new HashSet<String>();
		Map<String, String> changeInt = new HashMap<String, String>(); 
		
		Map<String, Map<String, String>> changeHeads = new HashMap<String, Map<String, String>>(); 
		
		Map<String, MIXEDMODE> changeModes = new HashMap<String, MIXEDMODE>(); 
		
		boolean mustSetNewVersionCode = false;
		Collection<ServerConfig> allConfigs = configMap.values();		
		for (ServerConfig config : allConfigs) {
			String respID = config.getUrl();
			String oldInterviewer;
			String groupName = config.getName();
			// An unknown group name is handed to getLoginName as a new LoginID with the
			// interviewer role, and logged as a new interviewer; adding it to allNames prevents a
			// second attempt for later rows.
			if (!allNames.contains(groupName)) {
				access.getLoginName(new LoginID("kantar", "int"+groupName, 
						"sha:<password-hash>", groupName, "", USERROLE.interviewer));
				allNames.add(groupName);
				access.logDetail(LOGLEVEL.INFO, SURVEY, "Creating new interviewer "+groupName);
			}
			
			// Each group is added to assignInt once, even if many rows share it, because
			// allInterviewers is updated right away.
			if (!allInterviewers.contains(groupName)) {
				assignInt.add(groupName);
				allInterviewers.add(groupName); 
				mustSetNewVersionCode = true;
				access.logDetail(LOGLEVEL.INFO, SURVEY, "Assigning new interviewer to survey "+groupName);
			}			
			
			//respID uploaded before?
			IDEntry oldRespid = oldConfigs.get(respID);
			// A respondent ID with no stored entry only adds "Unknown respid"; that entry later
			// blocks the version bump, while the other collected changes are still applied.
			if (oldRespid!=null) {
				oldInterviewer = oldRespid.interviewer;
				//check if new interviewer is the old one!
				if (!groupName.equals(oldInterviewer)) {
					changeInt.put(respID, groupName);
					mustSetNewVersionCode = true;
					access.logDetail(LOGLEVEL.INFO, SURVEY, String.format("[%s] Changing interviewer from %s to %s", respID, oldInterviewer, groupName));
				}
				//check preloads: mode and 'welle'
				//has this group's new mode changed from old preload of 'selbst'?
				String newMode = config.getMode();
				// The password field of the row supplies the new "welle" value.
				String newWelle = config.getPassword();
				Map<String, String> preloads = configs.get(respID);
				if (preloads!=null) {
					String oldSelbst = preloads.get("selbst");
					String oldWelle = preloads.get("welle");
					Map<String, String> changeAttributes = new HashMap<String, String>();
					// A null old value never equals the new one, so a missing preload counts as a
					// change.
					if (!newMode.equals(oldSelbst)) {
						changeAttributes.put("selbst",newMode);
						access.logDetail(LOGLEVEL.INFO, SURVEY, String.format("[%s] Changing 'selbst' from %s to %s", 
								respID, oldSelbst, newMode));					
					} 
					if (!newWelle.equals(oldWelle)) {
						changeAttributes.put("welle",newWelle);
						access.logDetail(LOGLEVEL.INFO, SURVEY, String.format("[%s] Changing 'welle' from %s to %s", respID, 
								oldWelle, newWelle));				
					}
					if (!changeAttributes.isEmpty()) {
						changeHeads.put(respID, changeAttributes);
						if (changeAttributes.containsKey("selbst")) {
							// "1" maps to CAWI; any other value of "selbst", including an empty
							// one, maps to CAPI.
							MIXEDMODE newMixedMode = (newMode.equals("1") ? MIXEDMODE.CAWI : MIXEDMODE.CAPI);
							changeModes.put(respID, newMixedMode);
							access.logDetail(LOGLEVEL.INFO, SURVEY, String.format("[%s] Changing MODE %s", respID, newMixedMode.name()));
						}
						mustSetNewVersionCode = true;
					}
				}  else {
					log.add(String.format("Preloads not found for respid %s", respID));
				}
			} else {
				log.add(String.format("Unknown respid %s", respID));
			}
		}
		
		//if any new interviewer: assign interviewer to survey!
		if (!assignInt.isEmpty()) {
			SurveySettings settings = access.loadSurveySettings(SURVEY);
			// Changes the interviewer set of the loaded settings and saves them back.
			settings.getInterviewers().addAll(assignInt);
			if (!access.saveSurveySettings(SURVEY, settings)) {
				log.add(String.format("Couldn't assign interviewers %s", assignInt));
			}
		}		
		
		//if any changed interviewer: change interviewer
		if (!changeInt.isEmpty()) {
			if (!access.setProperties(SURVEY, changeInt)) {
				log.add(String.format("Couldn't change interviewers %s", changeInt.keySet()));
			}
		}		
		
		//if any changed preload head: apply
		if (!changeHeads.isEmpty()) {
			if (!access.setIdAttributes(SURVEY, changeHeads)) {
				log.add(String.format("Couldn't change preloads %s", changeHeads.keySet()));
			}
		}
		
		//if any changed modes: apply
		if (!changeModes.isEmpty()) {
			if (!access.setMixedModes(SURVEY, changeModes)) {
				log.add(String.format("Couldn't change modes %s", changeModes.keySet()));
			}
		}
		
		// The log also holds entries from the loop above, so any unknown respid or missing preload
		// prevents the bump even when all changes were saved.
		if (mustSetNewVersionCode && log.isEmpty()) {
			access.logDetail(LOGLEVEL.INFO, SURVEY, "Setting new survey version");
			try {
				//get yyyymmdd. add three zeros. increase by 1
				SurveySettings settings = access.loadSurveySettings(SURVEY);
				Long oldVersion = settings.getVersion();
				boolean success=false;
	
				// Versions have the form day string followed by three digits. Example: with
				// today's prefix D, the starter is D×1000; an old version D×1000+4 becomes
				// D×1000+5, and one from an earlier day becomes D×1000+1. If the old version is
				// D×1000+999 or higher, no candidate fits and the bump fails.
				Long starterVersion = Long.parseLong(dayFormat.format(new Date())+"000");
				
				for (int i=1; i<1000; i++) {
					if (starterVersion+i > oldVersion) {
						Long newVersion = starterVersion+i;
						settings.setVersion(newVersion);
						success=true;
						break;
					}
				}
				//save if need be
				if (success) {
					if (!access.saveSurveySettings(SURVEY, settings)) {
						// These throws only route the failure into the catch below, which records
						// it in the log.
						throw new Exception();
					}
				} else {
					throw new Exception();
				}
			} catch (Exception e) {
				log.add("Couldn't increase survey version");
			}
		}
	}

	/**
	 * Writes all rows to a new file and returns true on success; null or empty input writes
	 * nothing and returns false.
	 */
	final boolean writeCsvFile(List<String[]> rows) {
		if (rows!=null && !rows.isEmpty()) {
			boolean success=true;
			// Falls back to the working directory when the outgoing directory does not exist.
			String dirName = outgoingDir.exists() ? outgoingDir.getAbsolutePath() : new File("").getAbsolutePath();
			File outputFile = null; 
			
			int i=1;
			// Tries suffixes 01, 02 and so on for the current day until a name is free; if _01 and
			// _02 exist, _03 is written. From 100 on the suffix has three digits.
			while (outputFile==null || outputFile.exists()) {			
				outputFile = new File(String.format("%s/%s_%02d.csv", dirName, dayFormat.format(new Date()), i++));  //e.g. <dir>/yyyyMMdd_01.csv
			}
			
			CSVWriter writer=null;
			try {
				writer = new CSVWriter(
						FileUtils.openWriter(outputFile, false), ';', '"', '"', "\r\n");
				for (String[] row : rows) {
					writer.writeNext(row);
				}
			} catch (IOException e) {
				access.logDetail(LOGLEVEL.ERROR, SURVEY, "IOE while writing CSV");
				success=false;
			} finally {
				if (writer!=null) {
					try {
						writer.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			return success;
		}
		return false;
	}

	/**
	 * Runs one import with a fresh log. All errors are written to the study log and then a single
	 * alert mail is sent, whose failure is only printed.
	 */
	final void importIncoming() {
		List<String> log;
		access.logDetail(LOGLEVEL.INFO, SURVEY, "EXECUTING FBK SYNC: fromContoso");
		log = new LinkedList<String>();
		processIncomingFiles(log);		
		
		if (!log.isEmpty()) {
			for (String entry : log) {
				access.logDetail(LOGLEVEL.ERROR, SURVEY, entry);
			}
			try {
				MailSender.sendMail("Fehler bei FBK Sync: fromContoso", "Siehe Studien-Logs", "sync-alerts@support.example");
			} catch (MessagingException e) {
				e.printStackTrace();
			}
		}		
	}

	/**
	 * Names the database that DatabaseBackend opens, so each survey gets its own reminder store;
	 * the table inside is always called "reminder".
	 */
	private static String reminderTableName() {
		return String.format("%s_reminder", SURVEY);
	}
	
	private Connection openConnection() throws ClassNotFoundException, SQLException {
		return DatabaseBackend.openConnection(context, reminderTableName());				
	}
	/**
	 * Runs once at thread start; IF NOT EXISTS keeps existing reminders across restarts. respid is
	 * the primary key and date holds milliseconds since 1970.
	 */
	private synchronized void createReminderTable() {
		//statement
		StringBuilder builder = new StringBuilder(String.format("CREATE TABLE IF NOT EXISTS %s (", "reminder"));
		//create fields
		builder.append(" respid TEXT PRIMARY KEY");
		builder.append(", date NUMERIC");
		//finish
		builder.append(");");
		
		Connection conn = null;
		PreparedStatement statement = null;
		try {
			conn = openConnection();
			statement = conn.prepareStatement(builder.toString());
			statement.executeUpdate();
		} catch (Exception e) {
			access.logDetail(LOGLEVEL.ERROR, SURVEY, String.format("FBKSYNC E-Mail reminder: Error creating table '%s'", "reminder"));  
		} finally {
			closeStatement(statement);		
			closeConnection(conn);
		}
	}
	
	/**
	 * Returns the stored reminder time for one respondent, or null when there is no row or any
	 * error occurs; column 2 is date, following the column order of the CREATE statement.
	 */
	private synchronized Date loadReminderDate(String respid) {
		Date result=null;
		
		String statementString = String.format("SELECT * FROM %s WHERE respid = ?;", "reminder");

		Connection conn=null;
		PreparedStatement statement = null;
		try {
			conn = openConnection();
			statement = conn.prepareStatement(statementString);
			statement.setString(1, respid);
			
			ResultSet rs = statement.executeQuery();
			if (rs.next()){
				result = new Date(rs.getLong(2));
			}
			rs.close();			
		} catch (Exception e) {
			access.logDetail(LOGLEVEL.ERROR, SURVEY, "FBKSYNC E-Mail reminder: Couldn't read reminder.");
		} finally {
			closeStatement(statement);
			closeConnection(conn);
		}
		return result;
	}
	
	/**
	 * Reads the whole table into a map from respid to reminder time; on error, the rows read so
	 * far are returned and the error is only logged.
	 */
	final synchronized Map<String, Date> loadAllReminders() {
		Map<String, Date> result = new HashMap<String, Date>();

		String statementString = String.format("SELECT * FROM %s;", "reminder");
		
		Connection conn = null;
		PreparedStatement statement = null;
		try {
			conn = openConnection();
			statement = conn.prepareStatement(statementString);
			
			ResultSet rs = statement.executeQuery();
			while (rs.next()){
				result.put(rs.getString(1), new Date(rs.getLong(2))); //get respid, ms since 1970
			}
			rs.close();
		} catch (Exception e) {
			access.logDetail(LOGLEVEL.ERROR, SURVEY, "FBKSYNC E-Mail reminder: Couldn't read all reminders.");
		} finally {
			closeStatement(statement);
			closeConnection(conn);
		}		
		return result;
	}
	
	/**
	 * Stores the current time for a respondent. Because respid is the primary key, a second insert
	 * for the same respondent fails and is only logged.
	 */
	private synchronized void saveReminder(String respid) {
		String statementString = String.format("INSERT INTO %s VALUES(?, ?);", "reminder");

		Connection conn = null;
		PreparedStatement statement = null;
		try {
			conn = openConnection();
			statement = conn.prepareStatement(statementString);
			statement.setString(1, respid);
			statement.setLong(2, new Date().getTime()); //ms since 1970
			statement.execute();
		} catch (Exception e) {
			access.logDetail(LOGLEVEL.ERROR, SURVEY, "FBKSYNC E-Mail reminder: Couldn't insert reminder into table for "+respid);
		} finally {
			closeStatement(statement);
			closeConnection(conn);
		}
	}
	
	/**
	 * Closing errors are logged and never thrown, so the finally blocks that call this always
	 * finish.
	 */
	private void closeConnection(Connection con) {
		try {
			if (con != null) {
				con.close();
			}
		} catch (SQLException e) {
			access.logDetail(LOGLEVEL.ERROR, SURVEY, "FBKSYNC E-Mail reminder: Couldn't close Connection");
		}
	}

	private void closeStatement(PreparedStatement ps) {
		try {
			if (ps != null) {
				ps.close();
			}
		} catch (SQLException e) {
			access.logDetail(LOGLEVEL.ERROR, SURVEY, "FBKSYNC E-Mail reminder: Couldn't close PreparedStatement");
		}
	}	

	/**
	 * Sends one reminder mail per respondent who is not yet in the reminder table, has not
	 * finalised, has a recipient, and received the info mail at least two weeks ago. A successful
	 * send is recorded at once, so the next run skips that respondent; a failed send is not
	 * recorded and is tried again next run.
	 */
	final void sendReminders() {
		long now = new Date().getTime();
		access.logDetail(LOGLEVEL.INFO, SURVEY, "EXECUTING E-MAIL REMINDER SERVICE");
		// Loaded once per run; respondents reminded during this run are not added to this map.
		Map<String, Date> reminders = loadAllReminders();
		access.logDetail(LOGLEVEL.INFO, SURVEY, "REMINDERS UNTIL NOW: "+reminders.size());
		// Created lazily on the first due reminder, so a run with nothing to send opens no mail
		// session.
		Session session = null;
		for (DataIdentifier dataID : access.listUnusedIdentifiers(SURVEY)) {
			String respID = dataID.respid;
			if (!reminders.containsKey(respID)) {
				SurveyInfo surveyInfo = access.findDataFile(SURVEY, dataID);
				if (surveyInfo==null) {
					access.logDetail(LOGLEVEL.INFO, SURVEY, String.format("InterviewDataObject not found %s", respID));
					continue;
				}
				DataEntity finalized = surveyInfo.findVariable("finalisiert");
				DataEntity infoMailSent = surveyInfo.findVariable(SYSVARS._infomailsentts.name());
				DataEntity infoMailRecipient = surveyInfo.findVariable(SYSVARS._infomailrecipient.name());
				if (finalized!=null && infoMailRecipient!=null) {
					// Skips finalised respondents ("1") and those whose send-time variable is
					// missing or "m".
					if (!finalized.getValue().equals("1") && infoMailSent!=null && !infoMailSent.getValue().equals("m")) {
						String recipient = infoMailRecipient.getValue();
						if (!DataUtils.isAnyEmpty(new String[] {recipient})) {
							long sentTime = 0L;
							try {
								String sentValue = infoMailSent.getValue();
								if (!sentValue.equals("m")) {
									// The variable is read as milliseconds since 1970; a
									// non-numeric value skips this respondent with an info log.
									sentTime = Long.parseLong(sentValue);
								}
							} catch (Exception e) {
								access.logDetail(LOGLEVEL.INFO, SURVEY, String.format("Couldn't read '_infomailsentts' in %s", respID));
								continue;
							}
							//remind two weeks after the info mail
							if (sentTime > 0L && now - sentTime >= 1209600000L) {
								try {
									if (session == null) {
										Properties properties = new Properties();
										// SMTP over SSL on port 465 with authentication; the
										// authenticator is built with this instance, and the
										// sender comes from the mailFrom field.
										properties.put("mail.smtp.host", "smtp.mail.example");
										properties.put("mail.smtp.auth", "true");
										properties.put("mail.smtp.port", "465");
										properties.put("mail.smtp.from", mailFrom);
										properties.put("mail.smtp.ssl.enable", "true");
										properties.put("mail.smtp.socketFactory.port", "465");
										properties.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
										properties.put("mail.smtp.socketFactory.fallback", "false");
										session = Session.getInstance(properties, new MailAuthenticator(this));
									}
									StringBuilder builder = new StringBuilder();
									builder.append("<table style='width: 100%;'>");
									builder.append("  <tr>");
									builder.append("    <td style='width: 400px';><img align='left'  src='https://fbk-panel.contoso.example/q1/media/21010501/contoso.png'></td>");
									builder.append("    <td style='width: 400px';><img align='right' height='60px' style='height:60px;' src='https://fbk-panel.contoso.example/q1/media/21010501/FBK.png'></td>");
									builder.append("     <td></td>");
									builder.append("  </tr>");
									builder.append("</table>");
									builder.append("<table style='margin-top:6px; width: 100%;'>");
									builder.append(" <tr>");
									builder.append("     <td style='text-align:justify; width: 800px;'>");
									builder.append("         Sehr geehrte Dame,<br>");
									builder.append("         sehr geehrter Herr,<br>");
									builder.append("     </td>");
									builder.append("     <td></td>");
									builder.append(" </tr>");
									builder.append("</table>");
									builder.append("<table style='margin-top:6px; width: 100%;'>");
									builder.append(" <tr>");
									builder.append("     <td style='text-align:justify; width: 800px;'>");
									builder.append("         vor ca. zwei Wochen haben Sie von einer Interviewerin/einem Interviewer des Forschungsinstitutes Contoso eine");
									builder.append("         E-Mail erhalten mit einem Zugangslink zum Online-Fragebogen des FBK-Unternehmenspanels, der repr\u00e4sentativen");
									builder.append("         Arbeitgeberbefragung zu Besch\u00e4ftigungstrends, die Contoso j\u00e4hrlich im Auftrag der Beispielbeh\u00f6rde (BB)");
									builder.append("         durchf\u00fchrt.");
									builder.append("     </td>");
									builder.append("     <td></td>");
									builder.append(" </tr>");
									builder.append("</table>");
									builder.append("<table style='margin-top:6px; width: 100%;'>");
									builder.append(" <tr>");
									builder.append("     <td style='text-align:justify; width: 800px;'>");
									builder.append("         Sollten Sie bereits teilgenommen haben, m\u00f6chten wir uns hierf\u00fcr herzlich bedanken. Falls Sie noch keine");
									builder.append("         Gelegenheit hatten, den Fragebogen auszuf\u00fcllen oder final abzuschlie\u00dfen, m\u00f6chten wir Sie bitten, dies noch zu tun.");
									builder.append("     </td>");
									builder.append("     <td></td>");
									builder.append(" </tr>");
									builder.append("</table>");
									builder.append("<table style='margin-top:6px; width: 100%;'>");
									builder.append(" <tr>");
									builder.append("     <td style='text-align:justify; width: 800px;'>");
									builder.append("         Sie k\u00f6nnen bequem und sicher unter folgendem Link an der Befragung teilnehmen, die im Schnitt etwas mehr als");
									builder.append("         30 Minuten in Anspruch nehmen wird. F\u00fcllen Sie den Online-Fragebogen nach M\u00f6glichkeit bitte in den kommenden");
									builder.append("         zwei Wochen aus.");
									builder.append("     </td>");
									builder.append("     <td></td>");
									builder.append(" </tr>");
									builder.append("</table>");
									builder.append("<table style='margin-top:6px; width: 100%;'>");
									builder.append(" <tr>");
									builder.append("     <td style='text-align:justify; width: 800px;'>");
									// The respondent ID is placed directly into the survey link,
									// so each mail carries its own start link.
									builder.append("         <a href='https://fbk-panel.contoso.example/q1/SurveyServlet?action=startsurvey&survey=21010501&idmode=s&respid="
											+respID+"&ext1=EXT1_PLACEHOLDER'>Zum Fragebogen</a>");
									builder.append("     </td>");
									builder.append("     <td></td>");
									builder.append(" </tr>");
									builder.append("</table>");
									builder.append("<table style='margin-top:6px; width: 100%;'>");
									builder.append(" <tr>");
									builder.append("     <td style='text-align:justify; width: 800px;'>");
									builder.append("         Haben Sie noch Fragen zum FBK-Unternehmenspanel oder gab es Probleme bei der Bearbeitung des Online-Fragebogens?");
									builder.append("         Gerne steht Ihnen Ihr Interviewer/ihre Interviewerin f\u00fcr R\u00fcckfragen zur Verf\u00fcgung (sofern Ihnen die entsprechende");
									builder.append("         Kontaktinformation vorliegt). Alternativ k\u00f6nnen Sie unsere kostenfreie Telefonnummer 0800-5550100 anrufen oder");
									builder.append("         uns eine E-Mail an <a href='mailto:fbk.panel@contoso.example'>fbk.panel@contoso.example</a> schreiben.");
									builder.append("     </td>");
									builder.append("     <td></td>");
									builder.append(" </tr>");
									builder.append("</table>");
									builder.append("<table style='margin-top:6px; width: 100%;'>");
									builder.append(" <tr>");
									builder.append("     <td style='text-align:justify; width: 800px;'>");
									builder.append("         Wir danken Ihnen schon im Voraus herzlich f\u00fcr Ihre Unterst\u00fctzung.");
									builder.append("     </td>");
									builder.append("     <td></td>");
									builder.append(" </tr>");
									builder.append("</table>");
									builder.append("<table style='margin-top:6px; width: 100%;'>");
									builder.append(" <tr>");
									builder.append("     <td style='text-align:justify; width: 800px;'>");
									builder.append("         Mit freundlichen Gr\u00fc\u00dfen");
									builder.append("     </td>");
									builder.append("     <td></td>");
									builder.append(" </tr>");
									builder.append("</table>");
									builder.append("<table style='margin-top:6px; width: 100%;'>");
									builder.append(" <tr>");
									builder.append("     <td style='text-align:justify; width: 800px;'>");
									builder.append("         Contoso im Auftrag der Beispielbeh\u00f6rde");
									builder.append("     </td>");
									builder.append("     <td></td>");
									builder.append(" </tr>");
									builder.append("</table>");
									builder.append("<table style='margin-top:6px; width: 100%;'>");
									builder.append(" <tr>");
									builder.append("     <td style='text-align:justify; width: 800px;'>");
									builder.append("         -----<br>");
									builder.append("         Contoso<br>");
									builder.append("         Info-Telefon: 0800-5550100<br>");
									builder.append("         E-Mail: <a href='mailto:fbk.panel@contoso.example'>fbk.panel@contoso.example</a><br>");
									builder.append("         Internet: <a href='http://panel.fbk.example'>panel.fbk.example</a>");
									builder.append("     </td>");
									builder.append("     <td></td>");
									builder.append(" </tr>");
									builder.append("</table>");
									MailSender.sendMail(session,
											"Freundliche Erinnerung: Unsere Bitte um Teilnahme am FBK-Unternehmenspanel",
											builder.toString(), recipient);
									// Reached only if sendMail returned without an exception, so
									// the table holds only reminders that were handed over for
									// sending.
									saveReminder(respID);
								} catch (Exception e) {
									access.logDetail(LOGLEVEL.ERROR, SURVEY, String.format("Couldn't send reminder to in %s", respID));
								}
							}
						}
					}
				} else {
					access.logDetail(LOGLEVEL.INFO, SURVEY,
							String.format("Variable (finalisiert _infomailrecipient) not found in %s", respID));
				}
			}
		}
	}

	/**
	 * Writes the export only when every identifier produced a complete row. When there are log
	 * entries or the write fails, the entries go to the study log and one alert mail is sent.
	 * After a write failure with an empty log, only the mail reports it.
	 */
	final void exportOutgoing() {
		access.logDetail(LOGLEVEL.INFO, SURVEY, "EXECUTING FBK SYNC: toContoso");
		List<String> log = new LinkedList<String>();
		List<String[]> rows = buildExportRows(log);
		boolean success = log.isEmpty();
		if (success) {
			success = writeCsvFile(rows);
		}
		if (!success) {
			for (String entry : log) {
				access.logDetail(LOGLEVEL.ERROR, SURVEY, entry);
			}
			try {
				MailSender.sendMail("Fehler bei FBK Sync: toContoso", "Siehe Studien-Logs", "sync-alerts@support.example");
			} catch (MessagingException e) {
				e.printStackTrace();
			}
		}
	}
}
