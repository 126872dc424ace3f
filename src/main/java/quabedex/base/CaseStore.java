/*
 * Keeps interview cases as files under rootDir/<survey>, named surveyId#respid#lfd#date#cmpl.dat
 * or #brk.dat, and reads, lists, counts, backs up, deletes, restores and overwrites them by
 * splitting those names on '#'. consumeDatafile makes backup copies by appending underscores to a
 * name, and the listing methods count such copies as extra breaks of the matching case. Deleted
 * cases sit in a 'deleted' subfolder and nodata saves in a 'nodata' subfolder, while captured
 * media live in per-type folders from RessourceAccess and follow the data on delete, restore and
 * backup. packageUpload and importUpload carry one respondent's data, media and logs through a zip
 * file. All public methods except backupCase are synchronized on the instance, so those file
 * operations of one store run one at a time.
 */
package quabedex.base;

import de.jalvivan.capi.CapiRequestHandler;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipOutputStream;

import quabedex.base.enums.IDSTATE;
import quabedex.base.enums.LOGLEVEL;
import quabedex.base.enums.MEDIA_TYPE;
import quabedex.base.filter.SurveyFileFilter;
import quabedex.base.json.model.DatafileDescriptor;
import quabedex.base.misc.DataUtils;
import quabedex.base.misc.FileUtils;
import quabedex.base.tokenizer.Token;
import quabedex.html.server.SurveyServer;

/**
 * This component handles the interplay with capi datafiles, both admin and respondent
 * operations ranging from loading to storing data on admin, respondent and maintenance
 * level. In addition, it handles media artifacts created from interviewer functionality.
 */

public final class CaseStore {

	/* reference to server instance */
	private SurveyServer server;

	/**
	 * Used for logging, media folder lookups, log exports and writing imported datafiles.
	 */
	private RessourceAccess resources;

	/**
	 * Console writer taken from the server info at construction and passed to the buffer writes in
	 * saveCase and writeCase.
	 */
	private ConsoleWriter formatter;

	/**
	 * The server's script directory; each survey's case folder is rootDir/<survey name>.
	 */
	private String rootDir;

	/**
	 * Server info, read only in the constructor to obtain the console writer.
	 */
	private MessageReporter config;

	/**
	 * Reads the script directory and the output writer once, at construction.
	 */
	CaseStore(final SurveyServer server, final RessourceAccess resources) {
		this.server = server;
		this.resources = resources;
		this.config = server.getServerInfo();
		rootDir = server.getScriptDir();
		formatter = config.getOutput();
	}

	/**
	 * save a case
	 * 
	 * @param data
	 */
	public final synchronized void saveCase(final SurveyInfo data, final boolean saveAsNodata) {

		// One date key both names the file and is stored as the case's save date, so the two
		// always carry the same value.
		final DateTime now = new DateTime();
		final String timestamp = now.toDateKey();

		final boolean completed = data.isCompleted();

		final String surveyName = data.getSurveyName();
		final String key = data.getSurveyId();

		// The survey id fills the third name field, e.g. s1#r7#k3#t#cmpl.dat; deleteFiles,
		// findCaseFile and filterFiles all compare that third field.
		final String fileName = formatFileName(surveyName, data.getRespId(), key, timestamp, completed);

		data.setSaveDate(timestamp);

		final LineBuffer buffer = data.serialize();

		File target = RessourceAccessImpl.joinPath(rootDir, surveyName, fileName);

		// Nodata cases go to <survey>/nodata, which is created on first use; listNoDataFiles reads
		// that folder back.
		if (saveAsNodata) {
			final File nodataFolder = RessourceAccessImpl.joinPath(rootDir, surveyName, "nodata");
			if (!nodataFolder.exists()) {
				nodataFolder.mkdir();
			}
			target = RessourceAccessImpl.joinPath(rootDir, surveyName, "nodata", fileName);
		}

		/*
		 * if the buffer was not loaded from an existing file, first delete all files relating
		 * to the key in the buffer, then write the new file
		 */
		if (!buffer.isLoaded()) {
			// deleteFiles compares the survey id with the third field of every .dat name in the
			// survey folder, so an earlier break or complete of this case goes before the new file
			// is stored; the nodata subfolder is not searched.
			this.deleteFiles(surveyName, key);
		}

		// The target path, UTF-8 and the console writer go to the buffer's loadFileHandled;
		// writeCase stores an overwritten case through the same call.
		buffer.loadFileHandled(target.getAbsolutePath(), "UTF-8", this.formatter);

		/*
		 * for a completed case, prepend the new file name to the list of every data fetch id
		 */
		if (completed) {
			// datafetchid.lst holds one number per line; for each number n, dfid_n.lst is
			// rewritten with the new file name as its first line followed by its previous lines,
			// e.g. a list with 3 and 5 updates dfid_3.lst and dfid_5.lst.
			final String dfidListPath = rootDir + "/" + surveyName + "/" + "datafetchid.lst";
			final File dfidListFile = new File(dfidListPath);
			if (dfidListFile.exists()) {
				final LineBuffer tmpidlst = new LineBuffer();
				tmpidlst.loadFile(dfidListPath, null);
				tmpidlst.rewind();
				while (tmpidlst.hasNext()) {
					final int lfd = AesDecryptAction.parseIntSafe(tmpidlst.next());
					final String lfdfileName = rootDir + "/" + surveyName + "/" + "dfid_" + lfd + ".lst";
					final LineBuffer lfdList = new LineBuffer();
					final File caseDataCacheFile = new File(lfdfileName);
					// A missing dfid file counts as empty, so the first completed case creates it
					// with a single line.
					if (caseDataCacheFile.exists()) {
						lfdList.loadFile(lfdfileName, null);
					}

					final LineBuffer newDataList = new LineBuffer();
					newDataList.addLine(fileName);
					newDataList.addAll(lfdList);
					newDataList.saveFile(lfdfileName);
				}
			}
		}
	}

	/**
	 * load admin datastream
	 * 
	 * @param key
	 * @return
	 */
	public final synchronized SurveyInfo loadCase(final String surveyName, final DataIdentifier key) {
		// The file name is rebuilt from the identifier's respid, lfd, date and break flag, so
		// every field must match an existing name exactly; otherwise null is returned.
		final File fileToLoad = RessourceAccessImpl.joinPath(this.rootDir, surveyName, buildFileName(surveyName, key));
		if ((fileToLoad != null) && fileToLoad.exists()) {
			final LineBuffer buffer = new LineBuffer();
			buffer.loadFile(fileToLoad.getAbsolutePath(), "UTF-8");
			return SurveyInfo.load(buffer);
		}
		return null;
	}

	/**
	 * load a single data file for admin datastream, optionally backing it up or deleting it
	 * permanently
	 * 
	 * @param surveyId
	 * @param key
	 * @return
	 */
	public final synchronized SurveyInfo consumeDatafile(final String surveyName, final String surveyId, final String key, final boolean loadBreak, final boolean backup,
			final List<String> log) {

		// SurveyFileFilter selects by survey id, key and break flag; when several files match, the
		// first is used and the others are reported into log.
		final String fileName = findDatafileName(surveyName, surveyId, key, loadBreak, log);

		if (DataUtils.isAnyEmpty(fileName)) {
			this.resources.logDetail(LOGLEVEL.ERROR, surveyName, String.format("Datafile not found for %s [%s]", surveyId, key));
			return null;
		}

		final String path = this.rootDir + "/" + surveyName + "/" + fileName;
		final File fileToLoad = new File(path);

		if (!fileToLoad.exists()) {
			this.resources.logDetail(LOGLEVEL.ERROR, surveyName, String.format("File not found [%s]", fileToLoad.getAbsolutePath()));
			return null;
		}

		// The content is read before the file is renamed or deleted, so the returned case survives
		// its removal from the folder.
		final LineBuffer buffer = new LineBuffer();
		buffer.loadFile(path, "UTF-8");

		/*
		 * if the data is supposed to be in a backup, or generally not supposed to be deleted,
		 * rename it
		 */
		if (backup) {
			// Underscores are appended until the name is free: x#brk.dat becomes x#brk.dat_, or
			// x#brk.dat__ if that exists too. listDescriptors, listIdentifiers and collectCases
			// count these copies as extra breaks.
			String newName = path;
			File dest = null;
			do {
				newName = newName + "_";
				dest = new File(newName);
			} while (dest.exists());
			fileToLoad.renameTo(dest);
		} else {
			/* delete it */
			fileToLoad.delete();
		}

		final SurveyInfo readData = SurveyInfo.load(buffer);
		return readData;
	}

	/**
	 * load a file of the survey folder
	 * 
	 * @param path
	 * @param encoding
	 * @param backup
	 * @return
	 */
	public final synchronized SurveyInfo loadFile(final String surveyName, final String path, final String encoding, final boolean backup) {

		// The path is relative to the survey folder and the encoding comes from the caller; unlike
		// loadCase, any file name in the folder can be read, and a missing file gives null.
		SurveyInfo readData = null;

		final String absolutePath = this.rootDir + "/" + surveyName + "/" + path;
		final File fileToLoad = new File(absolutePath);

		if (!fileToLoad.exists()) {
			return null;
		}

		final LineBuffer buffer = new LineBuffer();
		buffer.loadFile(absolutePath, encoding);

		readData = SurveyInfo.load(buffer);

		return readData;
	}

	/**
	 * load the case, and prefer completed over break if both exist
	 * 
	 * @param surveyId
	 * @param respId
	 * @return
	 */
	public final synchronized SurveyInfo loadCaseAny(final String surveyName, final String respId) {

		// Completes are tried first, so when both a complete and a break exist for respId, the
		// complete is returned.
		SurveyInfo data = loadCaseFile(surveyName, respId, true);

		if (data != null) {
			return data;
		}

		data = loadCaseFile(surveyName, respId, false);

		if (data != null) {
			return data;
		}

		return null;
	}

	/**
	 * low-level function to delete the data files of a key
	 * 
	 * @param surveyName
	 * @param keys
	 * @return
	 */
	private synchronized List<File> deleteFiles(final String surveyName, final String... keys) {

		// Only files that were actually deleted are returned; failed deletions are logged and left
		// out.
		final LinkedList<File> deletedFiles = new LinkedList<File>();
		final File surveyDir = RessourceAccessImpl.joinPath(this.rootDir, surveyName);

		if (!surveyDir.exists()) {
			return deletedFiles;
		}

		// only the first key is looked up
		final Set<String> lookup = new HashSet<String>();
		lookup.add(keys[0]);

		final List<File> all = new LinkedList<File>();
		for (final File f : surveyDir.listFiles(new SurveyFileFilter(surveyName, null, null, null))) {
			final String fileName = f.getName();
			// Backup copies end in '_' rather than .dat, so they are kept by this cleanup.
			if (!fileName.endsWith(".dat")) {
				continue;
			}
			final String[] parts = fileName.split("#");
			final String textKey = parts[2];
			if (lookup.contains(textKey)) {
				all.add(f);
			}
		}

		for (final File f : all) {
			final boolean deleted = f.delete();
			if (deleted) {
				deletedFiles.add(f);
			} else {
				this.resources.logDetail(LOGLEVEL.ERROR, surveyName, "Couldn't delete file " + f.getAbsolutePath());
			}
		}

		return deletedFiles;
	}

	/**
	 * for a set of keys, give the break values
	 * 
	 * @param surveyName
	 * @param keys
	 * @return
	 */
	public final synchronized Map<String, List<String>> collectBreakValues(final String surveyName, final List<String> keys) {

		// Maps each second name field that appears in keys to the third fields of its files, e.g.
		// files s#r7#k3#... and s#r7#k4#... with keys [r7] give {r7=[k3, k4]}.
		final Map<String, List<String>> result = new HashMap<String, List<String>>();

		final File surveyDir = RessourceAccessImpl.joinPath(this.rootDir, surveyName);

		if (!surveyDir.exists()) {
			return result;
		}

		for (final File f : surveyDir.listFiles(new SurveyFileFilter(surveyName, null, null, null))) {
			final String fileName = f.getName();
			final String[] parts = fileName.split("#");
			final String lfd = parts[1];
			final String mapKey = parts[2];
			if (keys.contains(lfd)) {
				if (!result.containsKey(lfd)) {
					result.put(lfd, new LinkedList<String>());
				}
				result.get(lfd).add(mapKey);
			}
		}

		return result;
	}

	/**
	 * low-level function to access rawdata cases
	 * 
	 * @param surveyId
	 * @param respId
	 * @param complete
	 * @return
	 */
	private synchronized File findCaseFile(final String surveyName, final String respId, final boolean complete) {

		// Returns the first name in the survey folder that has the suffix, exactly five '#' fields
		// and respId as its third field; backup copies ending in '_' do not match the suffix.
		final String suffix = complete ? "cmpl.dat" : "brk.dat";
		final String data_dir = this.rootDir + "/" + surveyName;

		final File surveyDir = new File(data_dir);
		if (!surveyDir.exists()) {
			return null;
		}

		final String[] files = surveyDir.list();
		String fileName = null;
		for (final String f : files) {
			if (!f.endsWith(suffix)) {
				continue;
			}

			final Token[] parts = Token.tokenize(f, '#');
			if (parts.length == 5) {
				final String fileAttribute = parts[2].getText();

				if (fileAttribute.equals(respId)) {
					fileName = f;
					break;
				}
			}
		}
		if (fileName == null) {
			return null;
		}
		final File candidate = new File(data_dir + "/" + fileName);
		if (candidate.exists()) {
			return candidate;

		}
		return null;
	}

	/**
	 * load complete or breaks files
	 * 
	 * @param respId
	 * @param completed
	 * @return data object
	 */
	public final synchronized SurveyInfo loadCaseFile(final String surveyName, final String respId, final boolean completed) {

		// Returns null at once when DataUtils.isAnyEmpty reports either argument as empty.
		if (DataUtils.isAnyEmpty(surveyName, respId)) {
			return null;
		}

		SurveyInfo result = null;

		final String suffix = completed ? "cmpl.dat" : "brk.dat";
		final String data_dir = this.rootDir + "/" + surveyName;

		final File surveyDir = new File(data_dir);
		if (!surveyDir.exists()) {
			return null;
		}

		final String[] files = surveyDir.list();
		String fileName = null;
		for (int i = 0; i < files.length; i++) {
			final String f = files[i];
			if (!f.endsWith(suffix)) {
				continue;
			}

			// Five fields are required, e.g. s#r7#k3#t#cmpl.dat; the third one is compared with
			// respId.
			final Token[] parts = Token.tokenize(f, '#');
			if (parts.length == 5) {
				final String fileAttribute = parts[2].getText();

				if (fileAttribute.equals(respId)) {
					fileName = f;
					break;
				}
			}
		}

		final File fileToLoad = new File(data_dir + "/" + fileName);
		if (fileToLoad.exists()) {

			final LineBuffer buffer = new LineBuffer();
			try {
				// An exception from loadFileQuiet is printed and ends the lookup with null, so it
				// does not reach the caller.
				buffer.loadFileQuiet(data_dir + "/" + fileName, "UTF-8");
			} catch (final Exception e) {
				e.printStackTrace();
				return null;
			}

			result = SurveyInfo.load(buffer);
		}

		return result;
	}

	/**
	 * find break file
	 * 
	 * @param surveyId
	 * @param respId
	 * @param complete
	 * @return
	 */
	public final synchronized LinkedList<String> listBreakIds(final String surveyId, final String respId, final boolean complete) {

		// Collects the third field of each break file whose first field is surveyId and whose
		// second is respId. The folder rootDir/surveyId must exist, because File.list returns null
		// for a missing folder.
		final LinkedList<String> result = new LinkedList<String>();

		final String data_dir = this.rootDir + "/" + surveyId;
		final String suffix = "brk.dat";

		final File surveyDir = new File(data_dir);
		for (final String f : surveyDir.list()) {

			final Token[] parts = Token.tokenize(f, '#');
			if (parts.length != 5) {
				continue;
			}
			if (!parts[0].getText().equals(surveyId)) {
				continue;
			}
			if (!parts[1].getText().equals(respId)) {
				continue;
			}
			if (!parts[4].getText().equals(suffix)) {
				continue;
			}
			result.add(parts[2].getText());
		}

		return result;
	}

	/**
	 * Reads a break file line by line and keeps three entries: endDate goes to label, respID to
	 * value and id to text. A line that starts with a quote is split by Token.tokenize and used
	 * only when that gives exactly two tokens; any other line is split at its first space. Lines
	 * without both a key and a value are skipped, and a later entry overwrites an earlier one with
	 * the same key.
	 */
	private synchronized Reference readDescriptor(final String fileName) throws IOException {
		final Reference resultData = new Reference();
		final BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), "UTF-8"));
		String line;
		while ((line = in.readLine()) != null) {
			final String[] items;
			String key = null;
			String value = null;
			if (line.startsWith("\"")) {
				final Token[] tokens = Token.tokenize(line);
				if (tokens.length == 2) {
					key = tokens[0].getText();
					value = tokens[1].getText();
				}
			} else {
				items = line.split(" ", 2);
				if (items.length == 2) {
					key = items[0];
					value = items[1];
				}

			}
			if ((key == null) || (value == null)) {
				continue;
			}

			if (key.equals("endDate")) {
				resultData.label = value;
			} else if (key.equals("respID")) {
				resultData.value = value;
			} else if (key.equals("id")) {
				resultData.text = value;
			}
		}

		in.close();
		return resultData;
	}

	/**
	 * list respondents with breaks
	 * 
	 * @param surveyId
	 * @return
	 */
	public final synchronized LinkedList<Reference> listDescriptors(final String surveyId) {

		// Builds one Reference for each live break file, with suffix exactly brk.dat, and raises
		// its position once for each backup copy whose key equals it after the underscores are
		// stripped.
		final String data_dir = this.rootDir + "/" + surveyId;

		final LinkedList<Reference> allMarkers = new LinkedList<Reference>();
		final LinkedList<Reference> deletedMarkers = new LinkedList<Reference>();

		final File surveyDir = new File(data_dir);
		for (final String f : surveyDir.list()) {
			final Token[] parts = Token.tokenize(f, '#');
			if (parts.length != 5) {
				continue;
			}
			if (!parts[0].getText().equals(surveyId)) {
				continue;
			}
			// The pattern allows brk.dat followed by any number of underscores, so backup copies
			// are read as well.
			if (!parts[4].getText().matches("brk\\.dat\\_*")) {
				continue;
			}

			final String fileName = data_dir + "/" + f;
			final Reference aMarker;
			try {
				aMarker = this.readDescriptor(fileName);
			} catch (final Exception e) {
				continue;
			}

			if (aMarker == null) {
				continue;
			}
			aMarker.key = f;

			// One or more underscores mark a backup copy; its key loses them, so s#r#k#t#brk.dat__
			// becomes s#r#k#t#brk.dat and reads like the live name.
			if (parts[4].getText().matches("brk\\.dat\\_\\_*")) {
				aMarker.key = aMarker.key.replaceAll("dat\\_*", "dat");
				deletedMarkers.add(aMarker);
			} else {
				// A live file gets one position step here, and each matching backup adds another
				// in the loop below; a break with two backup copies ends two steps above one with
				// none.
				aMarker.position++;
				allMarkers.add(aMarker);
			}
		}

		// Matching relies on Reference.equals through contains and indexOf; a backup copy without
		// a live file adds nothing.
		for (final Reference dm : deletedMarkers) {
			if (allMarkers.contains(dm)) {
				final Reference existing = allMarkers.get(allMarkers.indexOf(dm));
				existing.position++;
			}
		}
		return allMarkers;
	}

	/**
	 * get list of unique cases from breaks, and all listed ids
	 * 
	 * @param surveyName
	 * @param respIds
	 * @return
	 */
	public final synchronized LinkedList<DataIdentifier> listIdentifiers(final String surveyName, final String... respIds) {

		final LinkedList<DataIdentifier> latest = new LinkedList<DataIdentifier>();
		final LinkedList<DataIdentifier> allBreaks = new LinkedList<DataIdentifier>();

		final File surveyDir = RessourceAccessImpl.joinPath(this.rootDir, surveyName);

		if (!surveyDir.exists()) {
			return latest;
		}

		// only the first id is looked up
		final Set<String> lookup = new HashSet<String>();
		lookup.add(respIds[0]);

		// Matches brk.dat followed by at least one underscore up to the end of the name, which is
		// the form consumeDatafile gives a backed-up break.
		final String deleteSuffix = "brk\\.dat\\_\\_*$";
		for (final File f : surveyDir.listFiles()) {

			final String fileName = f.getName();
			final Token[] parts = Token.tokenize(fileName, '#');
			if (parts.length != 5) {
				continue;
			}
			final String id = parts[1].getText();
			final String suffix = parts[4].getText();

			if (!parts[0].getText().equals(surveyName)) {
				continue;
			}

			if (!lookup.contains(id)) {
				continue;
			}

			// Backup copies are grouped by DataIdentifier equality and counted. Their suffix ends
			// in '_', so the .dat check below keeps them out of latest.
			if (suffix.matches(deleteSuffix)) {
				// is deleted backup
				final DataIdentifier key = new DataIdentifier(id, parts[2].getText(), parts[3].getText(), true, f.lastModified());

				final int pos = allBreaks.indexOf(key);
				if (pos != -1) {
					allBreaks.get(pos).numBreaks++;
				} else {
					key.numBreaks = 1;
					allBreaks.add(key);
				}
			}

			if (!suffix.endsWith(".dat")) {
				continue;
			}

			final DataIdentifier key = new DataIdentifier(id, parts[2].getText(), parts[3].getText(), suffix.endsWith("brk.dat"), f.lastModified());
			latest.add(key);
		}

		// Each group's count is added to the equal live entry, e.g. files ...#brk.dat,
		// ...#brk.dat_ and ...#brk.dat__ give one entry whose numBreaks rises by 2, provided the
		// copies compare equal to it.
		for (final DataIdentifier bb : allBreaks) {
			final int posInLatest = latest.indexOf(bb);
			if (posInLatest != -1) {
				latest.get(posInLatest).numBreaks += bb.numBreaks;
			}
		}

		return latest;
	}

	/**
	 * Same match as findFiles, but inside <survey>/deleted.
	 */
	private synchronized LinkedList<File> findDeletedFiles(final String surveyId, final String respId) {
		final File dir = RessourceAccessImpl.joinPath(this.rootDir, surveyId, "deleted");
		return this.filterFiles(dir, surveyId, respId);
	}

	private synchronized LinkedList<File> findFiles(final String surveyId, final String respId) {
		final File dir = RessourceAccessImpl.joinPath(this.rootDir, surveyId);
		return this.filterFiles(dir, surveyId, respId);
	}

	/**
	 * Returns every entry with five '#' fields whose first field is surveyId and third is respId,
	 * whatever its suffix, so breaks, completes and backup copies are all included; a missing
	 * folder gives an empty list.
	 */
	private synchronized LinkedList<File> filterFiles(final File dir, final String surveyId, final String respId) {
		final LinkedList<File> result = new LinkedList<File>();
		if (!dir.isDirectory())
			return result;

		for (final File f : dir.listFiles()) {

			final String fileName = f.getName();
			final Token[] parts = Token.tokenize(fileName, '#');

			if (parts.length != 5) {
				continue;
			}

			if (!parts[0].getText().equals(surveyId)) {
				continue;
			}

			if (!parts[2].getText().equals(respId)) {
				continue;
			}

			result.add(f);
		}

		return result;
	}

	/**
	 * list all cases, complete + breaks
	 * 
	 * @param surveyId
	 * @return
	 */
	public final synchronized LinkedList<DataIdentifier> listAllCases(final String surveyId) {

		// Breaks come first in the result, then completes.
		final LinkedList<DataIdentifier> allCases = this.listCasesOfKind(surveyId, false);
		allCases.addAll(this.listCasesOfKind(surveyId, true));

		return allCases;
	}

	/**
	 * find complete or broken cases
	 * 
	 * @param surveyId
	 * @param complete
	 * @return
	 */
	public final synchronized LinkedList<DataIdentifier> listCasesOfKind(final String surveyId, final boolean complete) {

		final File dir = RessourceAccessImpl.joinPath(this.rootDir, surveyId);
		return this.collectCases(dir, surveyId, complete);
	}

	/**
	 * list all deleted cases
	 * 
	 * @param surveyId
	 * @return
	 */
	public final synchronized LinkedList<DataIdentifier> listAllIncludingDeleted(final String surveyId) {

		// Scans only the deleted subfolder, breaks first and then completes.
		final LinkedList<DataIdentifier> allCases = this.listDeletedCases(surveyId, false);
		allCases.addAll(this.listDeletedCases(surveyId, true));

		return allCases;
	}

	/**
	 * list deleted complete / broken cases
	 * 
	 * @param surveyId
	 * @param complete
	 * @return
	 */
	private synchronized LinkedList<DataIdentifier> listDeletedCases(final String surveyId, final boolean complete) {

		final File deletedDir = RessourceAccessImpl.joinPath(this.rootDir, surveyId, "deleted");
		return this.collectCases(deletedDir, surveyId, complete);
	}

	/**
	 * identify complete / broken cases
	 * 
	 * @param surveyId
	 * @param directory
	 * @return
	 */
	private synchronized LinkedList<DataIdentifier> collectCases(final File directory, final String surveyId, final boolean complete) {
		// Same scheme as listIdentifiers for one folder and one kind but without a respondent
		// filter: names with the exact suffix become entries, and backup copies are counted and
		// added to entries equal to them.
		final LinkedList<DataIdentifier> latest = new LinkedList<DataIdentifier>();
		final LinkedList<DataIdentifier> allBreaks = new LinkedList<DataIdentifier>();

		if (!directory.exists()) {
			return latest;
		}

		final String deleteSuffix = "brk\\.dat\\_\\_*";
		final String suffix = complete ? "cmpl.dat" : "brk.dat";
		for (final File f : directory.listFiles()) {

			final String fileName = f.getName();
			final Token[] parts = Token.tokenize(fileName, '#');
			if (parts.length != 5) {
				continue;
			}
			if (!parts[0].getText().equals(surveyId)) {
				continue;
			}

			if (parts[4].getText().matches(deleteSuffix)) {
				final DataIdentifier key = new DataIdentifier(parts[1].getText(), parts[2].getText(), parts[3].getText(), true, f.lastModified());

				final int pos = allBreaks.indexOf(key);
				if (pos != -1) {
					allBreaks.get(pos).numBreaks++;
				} else {
					key.numBreaks = 1;
					allBreaks.add(key);
				}
			}

			if (!parts[4].getText().equals(suffix)) {
				continue;
			}

			// Only names with the requested suffix get this far, so the break flag is simply the
			// inverse of complete.
			final DataIdentifier key = new DataIdentifier(parts[1].getText(), parts[2].getText(), parts[3].getText(), !complete, f.lastModified());

			latest.add(key);
		}

		for (final DataIdentifier bb : allBreaks) {
			final int posInLatest = latest.indexOf(bb);
			if (posInLatest != -1) {
				latest.get(posInLatest).numBreaks += bb.numBreaks;
			}
		}

		return latest;
	}

	/**
	 * reports cases where a final break was saved but "nodata" was destined as the result
	 * 
	 * @param surveyId
	 * @return
	 */
	public final synchronized LineBuffer listNoDataFiles(final String surveyId) {

		// Returns the raw names in the nodata folder, one per line, or an empty buffer when the
		// folder is missing.
		final LineBuffer buffer = new LineBuffer();

		final File nodataDir = new File(this.rootDir + "/" + surveyId + "/" + "nodata");
		if (nodataDir.exists()) {

			for (final String s : nodataDir.list()) {
				buffer.addLine(s);

			}
		}

		return buffer;
	}

	/**
	 * Writes an uploaded media stream to misc/<respId>/<fileName> in the survey's media folder.
	 * Existing media with the same lfd in that folder are removed first, and a failed removal
	 * returns false before anything is written.
	 */
	public final synchronized boolean storeMedia(final InputStream stream, final String surveyId, final String respId, final String lfd, final String fileName,
			final int sizeKb) {
		final File mediaDir = this.resources.getMediaFolder(surveyId, MEDIA_TYPE.misc);
		final File destDir = RessourceAccessImpl.joinPath(mediaDir.getAbsolutePath(), respId);

		if (destDir.exists()) {
			/* clear existing media of respondent with same lfd */
			if (!this.removeMediaBySuffix(surveyId, respId, lfd)) {
				return false;
			}
		}

		destDir.mkdirs();

		// Converts kilobytes to bytes, e.g. 5 << 10 = 5120.
		final long size = sizeKb << 10; // convert to bytes
		final File file = RessourceAccessImpl.joinPath(destDir.getAbsolutePath(), fileName);

		// The result of FileUtils.writeStream is returned unchanged.
		return FileUtils.writeStream(file, stream, Long.valueOf(size));
	}

	/**
	 * removes all media files of a given respondent and a given lfd, created at the tablet
	 * 
	 * @param surveyId
	 * @param respId
	 * @param lfd
	 * @return
	 */
	public final synchronized boolean removeMediaBySuffix(final String surveyId, final String respId, final String lfd) {

		// Stays true unless some matching file could not be deleted; the loop goes on with the
		// remaining files either way.
		boolean result = true;
		final File mediaDir = this.resources.getMediaFolder(surveyId, MEDIA_TYPE.misc);
		final File targetDir = RessourceAccessImpl.joinPath(mediaDir.getAbsolutePath(), respId);

		// find all files with the given lfd and delete them!
		if (targetDir.exists()) {
			for (final File f : targetDir.listFiles()) {
				// Only the part before the first dot counts, split on '-'; e.g. a-b-7.jpg gives
				// [a, b, 7] and is deleted for lfd 7, while a-7.jpg is skipped.
				final String fileName = f.getName().split("\\.")[0];
				final String[] parts = fileName.split("-");

				if (parts.length != 3) {
					continue;
				}

				if (!parts[2].equals(lfd)) {
					continue;
				}
				if (!f.delete()) {
					result = false;
				}
			}

			// A respondent folder left empty is removed too.
			if (targetDir.listFiles().length == 0) {
				targetDir.delete();
			}
		}

		return result;
	}

	/**
	 * find media files
	 * 
	 * @param surveyId
	 * @param type
	 * @param fetchId
	 * @return
	 */
	public final synchronized List<File> listMediaFiles(final String surveyId, final MEDIA_TYPE type, final String fetchId) {
		// Resolves the type folder through getMediaFolder; listStoredMedia does the same through
		// getMediaFile.
		final File someFile = this.resources.getMediaFolder(surveyId, type);

		return this.collectMediaFiles(someFile, surveyId, type, fetchId);
	}

	/**
	 * find stored media
	 * 
	 * @param surveyId
	 * @param type
	 * @param fetchId
	 * @return
	 */
	private synchronized List<File> listStoredMedia(final String surveyId, final MEDIA_TYPE type, final String fetchId) {
		// restoreMedia calls this with MEDIA_TYPE.all to find the files it moves back.
		final File someFile = this.resources.getMediaFile(surveyId, type);

		return this.collectMediaFiles(someFile, surveyId, type, fetchId);
	}

	private synchronized List<File> collectMediaFiles(final File someFile, final String surveyId, final MEDIA_TYPE type, final String fetchId) {
		final List<File> result = new LinkedList<File>();

		// For 'all', each other type is collected from a sibling folder beside someFile named
		// after that type, and the results are joined.
		if (type == MEDIA_TYPE.all) {
			for (final MEDIA_TYPE realtype : MEDIA_TYPE.values()) {
				if (realtype == MEDIA_TYPE.all) {
					continue;
				}
				final File specificFile = RessourceAccessImpl.joinPath(someFile.getParentFile().getAbsolutePath(), realtype.name());
				result.addAll(this.collectMediaFiles(specificFile, surveyId, realtype, fetchId));
			}
			return result;
		}

		// A subfolder named fetchId is used when it exists; otherwise the type folder itself is
		// scanned.
		final File respDir = RessourceAccessImpl.joinPath(someFile.getAbsolutePath(), fetchId);
		final File dir;
		if (respDir.exists()) {
			dir = respDir;
		} else {
			dir = someFile;
		}

		if (dir.exists() && dir.isDirectory()) {
			for (final File f : dir.listFiles()) {
				// With a fetchId, only files named fetchId-... are taken, even inside the fetchId
				// folder; a null fetchId takes every file.
				if (f.isFile() && ((fetchId == null) || f.getName().startsWith(fetchId + "-"))) {
					result.add(f);
				}
			}
		}

		return result;
	}

	/**
	 * moves every media file that belongs to a certain respondent to the "deleted/captured_media"
	 * folder of the survey; if delete is false, the files are deleted instead
	 * 
	 * @param surveyId
	 * @param fetchId
	 */
	public final synchronized void moveMedia(final String surveyId, final MEDIA_TYPE mediatype, final String fetchId, final boolean delete) {
		final List<File> mediaFiles = this.listMediaFiles(surveyId, mediatype, fetchId);

		for (final File f : mediaFiles) {
			// With delete false each file is removed outright; with true it is moved into the
			// deleted area.
			if (!delete) {
				f.delete();
				continue;
			}
			// The file sits in <type>/<fetchId>, and both folder names are reused, so it lands at
			// deleted/captured_media/<type>/<fetchId>/<name> in the survey folder.
			final File toDelete = f.getParentFile();
			final File deleteBase = toDelete.getParentFile();

			final File deleteDir = RessourceAccessImpl.joinPath(this.rootDir, surveyId, "captured_media");
			final File newParent = RessourceAccessImpl.joinPath(this.rootDir, surveyId, "deleted", "captured_media", deleteBase.getName(), toDelete.getName(),
					f.getName());
			newParent.getParentFile().mkdirs();

			final boolean deleted = f.renameTo(newParent);

			if (!deleted) {
				this.resources.logDetail(LOGLEVEL.ERROR, surveyId, String.format("Couldn't move %s to %s", f.getAbsolutePath(), newParent.getAbsolutePath()));
			}

			// After each move, the emptied fetchId folder, type folder and the survey's
			// captured_media folder are removed from the bottom up.
			if (toDelete.exists()) {
				if (toDelete.listFiles().length == 0) {
					toDelete.delete();
				}
			}
			if (deleteBase.exists()) {
				if (deleteBase.listFiles().length == 0) {
					deleteBase.delete();
				}
			}
			if (deleteDir.exists()) {
				if (deleteDir.listFiles().length == 0) {
					deleteDir.delete();
				}
			}

		}
	}

	/**
	 * reverse operation of the above; restores all media files that belong to a given respondent.
	 * They were stored in the "deleted/captured_media" folder of a survey, and are restored to the
	 * default "captured_media" folder
	 * 
	 * @param surveyId
	 * @param fetchId
	 */
	private synchronized void restoreMedia(final String surveyId, final String fetchId) {
		final List<File> mediaFiles = this.listStoredMedia(surveyId, MEDIA_TYPE.all, fetchId);

		for (final File f : mediaFiles) {
			// Mirror of moveMedia: <type>/<fetchId>/<name> goes back to
			// captured_media/<type>/<fetchId>/<name>, and then emptied folders up to deleted
			// itself are removed.
			final File deleteBase = RessourceAccessImpl.joinPath(this.rootDir, surveyId, "deleted");
			final File toDelete = f.getParentFile();
			final File deleteTopDir = toDelete.getParentFile();
			final File deleteDir = RessourceAccessImpl.joinPath(this.rootDir, surveyId, "deleted", "captured_media");
			final File newParent = RessourceAccessImpl.joinPath(this.rootDir, surveyId, "captured_media", deleteTopDir.getName(), toDelete.getName(),
					f.getName());
			newParent.getParentFile().mkdirs();

			final boolean deleted = f.renameTo(newParent);

			if (!deleted) {
				this.resources.logDetail(LOGLEVEL.ERROR,
						surveyId, String.format("Couldn't move %s to %s", f.getAbsolutePath(), newParent.getAbsolutePath()));
			}
			if (toDelete.exists() && (toDelete.listFiles().length == 0)) {
				toDelete.delete();
			}
			if (deleteTopDir.exists() && (deleteTopDir.listFiles().length == 0)) {
				deleteTopDir.delete();
			}
			if (deleteDir.exists() && (deleteDir.listFiles().length == 0)) {
				deleteDir.delete();
			}
			// deleted is removed only when nothing else remains in it, such as deleted case files.
			if (deleteBase.exists() && (deleteBase.listFiles().length == 0)) {
				deleteBase.delete();
			}
		}
	}

	/**
	 * Checks only misc/<uuid>/<fileName> in the survey's media folder; other media types are not
	 * searched.
	 */
	public final synchronized boolean mediaExists(final String surveyId, final String uuid, final String fileName) {
		final File mediaDir = this.resources.getMediaFolder(surveyId, MEDIA_TYPE.misc);
		final File targetDir = RessourceAccessImpl.joinPath(mediaDir.getAbsolutePath(), uuid);

		final File targetFile = new File(targetDir.getAbsolutePath() + "/" + fileName);

		return targetFile.exists();
	}

	/**
	 * count cases
	 * 
	 * @param surveyId
	 * @param complete
	 * @return
	 */
	private synchronized int countCases(final String surveyId, final boolean complete) {

		final File dir = RessourceAccessImpl.joinPath(this.rootDir, surveyId);

		return this.countFiles(dir, complete);
	}

	/**
	 * count deleted cases
	 * 
	 * @param surveyId
	 * @param complete
	 * @return
	 */
	private synchronized int countDeletedCases(final String surveyId, final boolean complete) {

		final File dir = RessourceAccessImpl.joinPath(this.rootDir, surveyId, "deleted");
		return this.countFiles(dir, complete);
	}

	/**
	 * count files
	 * 
	 * @param directory
	 * @param complete
	 * @return
	 */
	private synchronized int countFiles(final File directory, final boolean complete) {

		int count = 0;

		if (!directory.exists()) {
			return count;
		}

		final String suffix = complete ? "cmpl.dat" : "brk.dat";

		// Counts names that end with the suffix, so backup copies ending in '_' are not counted; a
		// missing folder gives 0.
		for (final String f : directory.list()) {
			if (f.endsWith(suffix)) {
				count++;
			}
		}

		return count;
	}

	/**
	 * count and return list of cases
	 * 
	 * @param surveyId
	 * @return
	 */
	public final synchronized Dimensions getCaseCounts(final String surveyId) {

		// width holds completes and height breaks, while count holds the deleted cases of both
		// kinds.
		final Dimensions dims = new Dimensions();
		dims.width = this.countCases(surveyId, true);
		dims.height = this.countCases(surveyId, false);

		dims.count = this.countDeletedCases(surveyId, true);
		dims.count += this.countDeletedCases(surveyId, false);

		return dims;
	}

	/**
	 * check existence
	 * 
	 * @param surveyId
	 * @param key
	 * @return
	 */
	public final synchronized boolean caseFileExists(final String surveyId, final DataIdentifier key) {

		// The name is built from the key the same way as in loadCase, so this is true only for an
		// exact name in the survey folder.
		return RessourceAccessImpl.joinPath(this.rootDir, surveyId, buildFileName(surveyId, key)).exists();
	}

	/**
	 * find an entry within a list
	 * 
	 * @param surveyId
	 * @param pattern
	 * @param respId
	 * @param loadBreak
	 * @param log
	 * @return
	 */
	private synchronized String findDatafileName(final String surveyId, final String pattern, final String respId, final boolean loadBreak, final List<String> log) {
		String fileName = null;
		final String data_dir = this.rootDir + "/" + surveyId;
		final File surveyDir = new File(data_dir);
		if (surveyDir.exists()) {

			// SurveyFileFilter decides which names pass, using the survey id, pattern, respId and
			// break flag.
			final String[] files = surveyDir.list(new SurveyFileFilter(surveyId, pattern, respId, loadBreak));

			// No match logs not-found and returns null. Several matches log the extra names as
			// skipped and use the first, whose place depends on File.list order, which is not
			// guaranteed.
			switch (files.length) {
				case 0:
					log.add(String.format("%s [caseid: %s]", Ressources.resourceMap.get("ERR_FILE_NOT_FOUND"), respId));
					break;
				case 1:
					fileName = files[0];
					break;
				default:
					log.add(String.format("%s [caseid: %s]", Ressources.resourceMap.get("ERR_MULTIPLE_FILES_FOUND"), respId));
					for (int i = 1; i < files.length; i++) {
						log.add(String.format("-> %s: %s", Ressources.resourceMap.get("MSG_SKIPPED_FILE"), files[i]));
					}
					fileName = files[0];
					break;
			}
		}
		return fileName;
	}

	/**
	 * complete is the inverse of isBrkDat.
	 */
	private static String buildFileName(final String surveyId, final DataIdentifier key) {
		final boolean complete = !key.isBrkDat;
		return formatFileName(surveyId, key.respid, key.lfd, key.date, complete);
	}

	/**
	 * e.g. (s1, r7, k3, t, true) gives s1#r7#k3#t#cmpl.dat; the five '#' fields are what the
	 * lookup methods split apart.
	 */
	private static String formatFileName(final String surveyId, final String respid, final String lfd, final String date, final boolean complete) {
		return String.format("%s#%s#%s#%s%s.dat",
				surveyId,
				respid,
				lfd,
				date,
				complete ? "#cmpl" : "#brk");

	}

	/**
	 * package all files of a respondent into an upload zip file
	 * 
	 * @param surveyId
	 * @param respId
	 * @param removeBackupFiles
	 * @return
	 */
	public final synchronized File packageUpload(final String surveyId, final String respId, final List<File> removeBackupFiles) {

		final File dataDir = RessourceAccessImpl.joinPath(this.rootDir, surveyId);
		if (!dataDir.exists()) {
			return null;
		}

		// Any failure sets error, and each later stage checks it. The temp folder is removed
		// regardless, and on error the zip is deleted and null returned.
		boolean error = false;

		final File tmpdir;
		{
			String suffix = "";

			// Underscores are appended until upload_<respId> is free; a failed mkdir is logged,
			// but the name is still used.
			while (true) {
				final File tmpDirCandidate = RessourceAccessImpl.joinPath(this.rootDir, surveyId, "upload_" + respId + suffix);
				if (tmpDirCandidate.exists()) {
					suffix += "_";
					continue;

				}

				if (!tmpDirCandidate.mkdir()) {
					this.resources.logMessage(LOGLEVEL.ERROR, "Couldn't create directory: " + tmpDirCandidate.getAbsolutePath());
				}

				tmpdir = tmpDirCandidate;
				break;
			}

		}

		final File tmpzip;

		{
			String suffix = "";

			// Same free-name search for the zip; the file itself is only created when zipping
			// starts.
			while (true) {
				final File tmpDirCandidate = RessourceAccessImpl.joinPath(this.rootDir, surveyId, "upload_" + respId + suffix + ".zip");
				if (tmpDirCandidate.exists()) {
					suffix += "_";
					continue;
				}

				tmpzip = tmpDirCandidate;
				break;
			}

		}

		/**
		 * fill tmpdir with the contents in the right directories
		 */

		for (final MEDIA_TYPE type : MEDIA_TYPE.values()) {
			// 'all' only stands for every type in collectMediaFiles, so it is skipped here.
			if (type == MEDIA_TYPE.all) {
				continue;
			}
			for (final File f : this.resources.listMediaFilesByName(surveyId, type, respId)) {
				final File mediaDestFile;
				mediaDestFile = RessourceAccessImpl.joinPath(tmpdir.getAbsolutePath(), type.name(), f.getName());
				final File destDir = mediaDestFile.getParentFile();

				if (!destDir.exists()) {
					if (!destDir.mkdirs()) {
						error = true;
					}
				}

				try {
					FileUtils.copyFile(f, mediaDestFile);
				} catch (final IOException e) {
					e.printStackTrace();
					error = true;
					continue;
				}
				removeBackupFiles.add(f);
			}
		}

		if (!error) {
			// The respondent's data files, as chosen by SurveyFileFilter, go to the root of the
			// temp folder.
			final File[] dataFiles = dataDir.listFiles(new SurveyFileFilter(surveyId, null, respId, null));
			if (dataFiles != null) {
				for (final File f : dataFiles) {
					final File dataDestFile = RessourceAccessImpl.joinPath(tmpdir.getAbsolutePath(), f.getName());
					try {
						FileUtils.copyFile(f, dataDestFile);
					} catch (final IOException e) {
						e.printStackTrace();
						error = true;
						continue;
					}
					removeBackupFiles.add(f);
				}
			}
		}

		if (!error) {
			// buildExport makes one log file per name for this respondent, and the file is moved
			// to <tmp>/log/<name>; a failed move sets error.
			final List<String> availableNames = this.resources.listNames(surveyId);
			if (availableNames != null) {

				for (final String someName : availableNames) {
					final LinkedList<String> msgcollector = new LinkedList<String>();
					final File logFile = this.resources.buildExport(surveyId, someName, respId, msgcollector);
					if ((logFile != null) && logFile.exists()) {

						final File logDest = RessourceAccessImpl.joinPath(tmpdir.getAbsolutePath(), "log", someName);
						final File parent = logDest.getParentFile();

						if (!parent.exists() && !parent.mkdirs()) {
							this.resources.logMessage(LOGLEVEL.ERROR, "Couldn't create directory: " + parent.getAbsolutePath());
						}

						final boolean flag = logFile.renameTo(logDest);
						if (!flag) {
							this.resources.logMessage(LOGLEVEL.ERROR, String.format("Couldn't rename file from %s to %s", logFile.getAbsolutePath(), logDest.getAbsolutePath()));
							error = true;
						} else {
							removeBackupFiles.add(logDest);
						}
					}
				}
			}
		}

		if (!error) {
			/**
			 * zip everything
			 */
			FileOutputStream fos = null;
			// The zip stream is closed before the file stream it wraps, in finally, so both are
			// closed even when adding fails.
			ZipOutputStream zipOut = null;
			try {
				fos = new FileOutputStream(tmpzip);
				zipOut = new ZipOutputStream(new BufferedOutputStream(fos));
				FileUtils.addToZip("", tmpdir.getAbsolutePath(), zipOut, false, null);
			} catch (final Exception e) {
				e.printStackTrace();
				error = true;
			}
			finally {
				try {
					if (zipOut != null) {
						zipOut.flush();
						zipOut.close();
					}

					if (fos != null) {
						fos.close();
					}
				} catch (final IOException e) {
					e.printStackTrace();
				}
			}

		}
		try {
			// The temp folder is removed whether packaging succeeded or not.
			FileUtils.deleteFolder(tmpdir);
		} catch (final FileNotFoundException e) {
			e.printStackTrace();
		}
		if (error) {
			tmpzip.delete();
			return null;
		}

		return tmpzip;
	}

	/**
	 * import uploaded case
	 * 
	 * @param surveyId
	 * @param respId
	 * @param zipFile
	 * @param backup
	 * @return
	 */

	public final synchronized boolean importUpload(final String surveyId, final String respId, final File zipFile, final boolean backup) {
		// Picks rootDir/upload<millis>, taking a new time while that name exists.
		File tmpDir = null;
		while (true) {
			if (tmpDir == null || tmpDir.exists()) {
				tmpDir = RessourceAccessImpl.joinPath(this.rootDir, "upload" + new Date().getTime());
			} else {
				break;
			}
		}

		this.resources.logDetail(LOGLEVEL.INFO, surveyId, String.format("Unzipping case %s to %s", respId, tmpDir.getAbsolutePath()));

		// On failure the temp folder is deleted (File.delete removes only an empty folder), the
		// uploaded zip is deleted, and false is returned.
		final boolean zipSuccess = CapiRequestHandler.unzipFile(zipFile.getAbsolutePath(), tmpDir.getAbsolutePath(), null);
		if (!zipSuccess) {
			this.resources.logDetail(LOGLEVEL.INFO, surveyId, String.format("Unzipping FAILED: Case %s to %s", respId, tmpDir.getAbsolutePath()));
			if (tmpDir.exists()) {
				final boolean flag = tmpDir.delete();
				if (!flag) {
					this.resources.logDetail(LOGLEVEL.INFO, surveyId, String.format("Cleanup failed. Couldn't delete %s", tmpDir.getAbsolutePath()));
				}
			}
			final boolean flag = zipFile.delete();
			if (!flag) {
				this.resources.logDetail(LOGLEVEL.INFO, surveyId, String.format("Cleanup failed. Couldn't delete %s [1]", zipFile.getAbsolutePath()));
			}
			return false;
		}

		this.resources.logDetail(LOGLEVEL.INFO, surveyId, String.format("Unzipping SUCCESSFUL: Case %s to %s", respId, tmpDir.getAbsolutePath()));

		// The zip is deleted after a successful unzip as well, since its content now lives in the
		// temp folder.
		final boolean flag = zipFile.delete();
		if (!flag) {
			this.resources.logDetail(LOGLEVEL.INFO, surveyId, String.format("Cleanup failed. Couldn't delete %s [2]", zipFile.getAbsolutePath()));
		}

		File caseFileToWrite = null;

		final List<DatafileDescriptor> files = new LinkedList<DatafileDescriptor>();

		// Files directly inside a folder named log are left for importLogs. Every other file is
		// queued for writing, and the last .dat seen becomes the case file compared below.
		for (final File content : FileUtils.listFiles(tmpDir)) {
			if (content.getParentFile().getName().equals("log")) {
				continue;
			}

			if (content.getAbsolutePath().endsWith(".dat")) {
				caseFileToWrite = content;
			}

			files.add(new DatafileDescriptor(content));
		}

		// Without a .dat file, nothing is written.
		if (caseFileToWrite == null) {
			return false;
		}

		// Backups go to capi_overrides/upload_<respId>_<millis>, and backupCase fills it by moving
		// the current files and media there.
		final File backupDir = RessourceAccessImpl.joinPath(this.rootDir, surveyId, "capi_overrides", "upload_" + respId + "_" + new Date().getTime());

		if (backup) {
			this.resources.logDetail(LOGLEVEL.INFO, surveyId, String.format("Backing up %s to %s", respId, backupDir.getAbsolutePath()));
			this.backupCase(surveyId, respId, backupDir);
		}

		boolean status = true;
		// Completes are preferred. After a backup the current case files have been moved away, so
		// normally no candidate is found and the upload is accepted.
		File candidate = this.findCaseFile(surveyId, respId, true);
		if (candidate == null) {
			candidate = this.findCaseFile(surveyId, respId, false);
		}

		if (candidate != null) {
			this.resources.logDetail(LOGLEVEL.INFO, surveyId, String.format("Case already exists on server: %s", respId));

			// The same name and the same bytes count as an identical case.
			status = caseFileToWrite.getName().equals(candidate.getName()) && FileUtils.contentEquals(candidate, caseFileToWrite);

			if (status) {
				this.resources.logDetail(LOGLEVEL.INFO, surveyId, String.format("Case matches 100%%: %s", respId));

			}

		}

		// Otherwise the upload may differ only in its infomail setting, and isSameUpload then
		// rewrites the uploaded file to match the stored one.
		if (!status) {
			status = this.isSameUpload(surveyId, respId, caseFileToWrite, candidate);
			if (status) {
				this.resources.logDetail(LOGLEVEL.INFO, surveyId, String.format("Case only differed in infomail flag: %s", respId));
			}
		}

		if (!status) {
			this.resources.logDetail(LOGLEVEL.WARNING, surveyId, "Uploaded case " + respId + " already exists and differs in content");

			return false;
		}

		for (final DatafileDescriptor f : files) {

			this.resources.logDetail(LOGLEVEL.INFO, surveyId, String.format("Moving to data folder: %s", f.getFileName()));

			// Each queued file, media included, is placed through RessourceAccess.writeDatafile.
			this.resources.writeDatafile(surveyId, respId, f, false);
		}

		// Logs are read from <tmp>/upload_<respId>/log; importLogs does nothing when that folder
		// is missing.
		final File logFolder = RessourceAccessImpl.joinPath(tmpDir.getAbsolutePath(), "upload_" + respId);
		this.importLogs(surveyId, logFolder);
		this.resources.logDetail(LOGLEVEL.INFO, surveyId, String.format("Removing %s", tmpDir.getAbsolutePath()));
		deleteDirectory(tmpDir, surveyId);

		// An empty backup folder is removed, and a filled one is renamed with a _DELETED_ prefix
		// inside capi_overrides.
		if (backupDir.exists()) {
			if (backupDir.list().length == 0) {
				deleteDirectory(backupDir, surveyId);
			} else {
				backupDir.renameTo(RessourceAccessImpl.joinPath(backupDir.getParentFile().getAbsolutePath(), "_DELETED_" + backupDir.getName()));
			}
		}

		return true;
	}

	/**
	 * Each CSV row of each file in the log folder is stored as a string list under the survey and
	 * the file's name. In a servlet build the server's database resources take the rows; otherwise
	 * this store's resources do. A failure ends only that file and is logged, and the next file is
	 * read.
	 */
	private void importLogs(final String surveyId, final File logFolder) {
		final File headerFolder = RessourceAccessImpl.joinPath(logFolder.getAbsolutePath(), "log");

		if (!headerFolder.exists()) {
			return;
		}

		for (final File logFile : headerFolder.listFiles()) {
			BufferedReader reader = null;
			try {
				reader = FileUtils.openReader(logFile);

				while (true) {
					final String row = reader.readLine();
					if (row == null) {
						break;
					}

					final String[] tmpCols = DataUtils.parseCsvRow(row);
					final List<String> stringList = Arrays.asList(tmpCols);

					final RessourceAccess access = BuildConfig.isServletBuild() ? this.server.getDatabaseRessources() : this.resources;
					access.setStringList(surveyId, logFile.getName(), stringList);
				}
			} catch (final Exception e) {
				this.resources.logMessage(LOGLEVEL.ERROR, "Unexpected error while reading uploaded logfile: " + logFile.getAbsolutePath());
			} finally {
				if (reader != null) {
					try {
						reader.close();
					} catch (final IOException e) {
						e.printStackTrace();
					}
				}
			}

		}

	}

	/**
	 * Accepts an upload that differs from the stored case only in its infomail-on-upload flag. The
	 * flag is cleared, the case is reserialized into <upload>.tmp, and that file is compared byte
	 * for byte with the stored one. On a match, the uploaded file is overwritten with the cleared
	 * version so the case written later equals the stored one; the tmp file is removed in finally.
	 */
	private boolean isSameUpload(final String surveyId, final String respId, final File caseFileToWrite, final File candidate) {
		if ((caseFileToWrite == null) || (candidate == null)) {
			return false;
		}

		if (!caseFileToWrite.exists() || !candidate.exists()) {
			return false;
		}

		final LineBuffer buffer = new LineBuffer();
		final File tmpFile = new File(caseFileToWrite.getAbsolutePath() + ".tmp");
		try {
			/**
			 * load the buffer from the uploaded data
			 */
			buffer.loadFile(caseFileToWrite, "UTF-8");

			/**
			 * deserialize
			 */
			final SurveyInfo sd = SurveyInfo.load(buffer);

			/**
			 * now we'd like to manipulate the setting and see if it's the only difference between
			 * upload and old data
			 */
			if (!sd.isSendInfomailOnUpload()) {
				// Without the flag set there is nothing to strip, so the difference is treated as
				// real.
				return false;
			}

			sd.disableInfomail(false);
			final LineBuffer newBuffer = sd.serialize();
			newBuffer.saveFileEncoded(tmpFile.getAbsolutePath(), "UTF-8");

			final boolean equal = FileUtils.contentEquals(candidate, tmpFile);

			if (!equal) {
				return false;
			}

			/**
			 * write the manipulated version to the uploaded file.
			 */
			newBuffer.saveFileEncoded(caseFileToWrite.getAbsolutePath(), "UTF-8");

		} catch (final Exception e) {
			this.resources.logDetail(LOGLEVEL.ERROR, surveyId, "IOE while checking case upload " + respId);
			return false;
		} finally {
			if (tmpFile.exists()) {
				final boolean flag = tmpFile.delete();
				if (!flag) {
					this.resources.logDetail(LOGLEVEL.ERROR, surveyId, "Couldn't delete " + tmpFile.getAbsolutePath());
				}
			}
		}

		return true;
	}

	/**
	 * backup all files for respondent
	 * 
	 * @param surveyId
	 * @param respId
	 * @param backupDir
	 */
	public final void backupCase(final String surveyId, final String respId, final File backupDir) {
		// A null folder does nothing.
		if (backupDir == null) {
			return;
		}
		if (backupDir.exists() || backupDir.mkdirs()) {
			// Moves every file whose name carries surveyId and respId, backup copies included,
			// into the folder under its own name.
			for (final File f : this.findFiles(surveyId, respId)) {
				final File target = RessourceAccessImpl.joinPath(backupDir.getAbsolutePath(), f.getName());
				final boolean flag = f.renameTo(target);
				if (!flag) {
					this.resources.logDetail(LOGLEVEL.ERROR, surveyId, String.format("Couldn't move %s to %s",
							f.getAbsolutePath(), target.getAbsolutePath()));
				}
			}

			// Media go to captured_media/<type folder>/<respId>/<name> inside the backup, keeping
			// the name of the type folder.
			for (final File f : this.listMediaFiles(surveyId, MEDIA_TYPE.all, respId)) {
				final File mediaDestDir = f.getParentFile().getParentFile();
				final File mediaBackupFile = RessourceAccessImpl.joinPath(backupDir.getAbsolutePath(), "captured_media", mediaDestDir.getName(), respId, f.getName());
				mediaBackupFile.getParentFile().mkdirs();

				final boolean flag = f.renameTo(mediaBackupFile);
				if (!flag) {
					this.resources
							.logDetail(LOGLEVEL.ERROR, surveyId, String.format("Couldn't move %s to %s", f.getAbsolutePath(), mediaBackupFile.getAbsolutePath()));
				}
			}
			try {
				// The backup folder is deleted only when FileUtils.cleanupEmpty returns true for
				// it; an IOException there is logged, not thrown.
				if (FileUtils.cleanupEmpty(backupDir.toPath())) {
					if (!backupDir.delete()) {
						this.resources.logDetail(LOGLEVEL.ERROR, surveyId, String.format("Couldn't cleanup directory: %s", backupDir.getAbsolutePath()));
					}
				}
			} catch (final IOException e) {
				this.resources.logDetail(LOGLEVEL.ERROR, surveyId, String.format("Couldn't access directory: %s", backupDir.getAbsolutePath()));
			}
		} else {
			this.resources.logDetail(LOGLEVEL.ERROR, surveyId, String.format("Couldn't create directory: %s", backupDir.getAbsolutePath()));

		}
	}

	/**
	 * Removes a folder through FileUtils.deleteFolder; a null or missing folder is ignored, and
	 * any exception becomes an error log entry.
	 */
	private void deleteDirectory(final File tmpDir, final String surveyId) {
		if ((tmpDir == null) || !tmpDir.exists()) {
			return;
		}

		try {
			FileUtils.deleteFolder(tmpDir);
		} catch (final Exception e) {
			this.resources.logDetail(LOGLEVEL.ERROR, surveyId, String.format("Couldn't delete directory: %s", tmpDir.getAbsolutePath()));
		}

	}

	/**
	 * remove all datafiles for a survey
	 * 
	 * @param surveyId
	 */
	public final synchronized void removeDataFiles(final String surveyId) {
		final String dir = this.rootDir + "/" + surveyId;

		final File baseDir = new File(dir);
		for (final File f : baseDir.listFiles()) {
			final String name = f.getName();
			// Names of four characters or fewer are skipped. Longer names ending in .dat plus any
			// underscores, live files and backup copies alike, are deleted; subfolders such as
			// deleted or nodata are not entered.
			if (name.length() <= 4) {
				continue;
			}
			if (name.matches(".*\\.dat_*")) {
				/* delete it. */
				f.delete();
			}
		}
	}

	/**
	 * delete case (move to deleted folder)
	 * 
	 * @param data
	 * @param moveToDeletedFolder
	 */
	public final synchronized boolean deleteCase(final SurveyInfo data, final boolean moveToDeletedFolder) {
		if (data == null) {
			return false;
		}

		final String surveyId = data.getSurveyName();
		// The survey id of the data is the third name field, which findFiles compares, so every
		// file of the case, backups included, is handled.
		final String respId = data.getSurveyId();

		boolean success = true;

		final List<File> files = this.findFiles(surveyId, respId);

		for (final File f : files) {

			// With moveToDeletedFolder false the files are deleted outright.
			if (!moveToDeletedFolder) {
				final boolean flag = f.delete();
				if (!flag) {
					this.resources.logDetail(LOGLEVEL.ERROR, surveyId, "Couldn't delete " + f.getAbsolutePath());
					success = false;
				}
				continue;
			}
			// The target is <survey>/deleted/<name>; an older file with that name there is deleted
			// first so the rename can succeed.
			final File deletedFile = RessourceAccessImpl.joinPath(f.getParent(), "deleted", f.getName());
			if (deletedFile.exists()) {
				deletedFile.delete();
			}
			if (!deletedFile.getParentFile().exists()) {
				deletedFile.getParentFile().mkdirs();
			}

			final boolean flag = f.renameTo(deletedFile);
			if (!flag) {
				this.resources.logDetail(LOGLEVEL.ERROR, surveyId, "Couldn't move " + f.getAbsolutePath() + " to " + deletedFile.getAbsolutePath());
				success = false;
			}
		}

		return success;
	}

	/**
	 * restore a case - restore all files for the respondent
	 * 
	 * @param surveyId
	 * @param respId
	 */
	public final synchronized boolean restoreCase(final String surveyId, final String respId) {
		if (DataUtils.isAnyEmpty(respId)) {
			return false;
		}
		if (DataUtils.isAnyEmpty(surveyId)) {
			return false;
		}

		boolean success = true;

		// Returns false when the deleted folder holds nothing for respId.
		final List<File> files = this.findDeletedFiles(surveyId, respId);
		if (files.isEmpty())
			return false;

		for (final File f : files) {

			// Each file moves back to the survey folder under its own name; a failed move marks
			// failure and skips the remaining steps for that file.
			final File recover = RessourceAccessImpl.joinPath(this.rootDir, surveyId, f.getName());

			SurveyInfo data = null;

			if (!f.renameTo(recover)) {
				success = false;
				continue;
			}

			// Only .dat files are parsed; backup copies ending in '_' are moved back but not
			// processed further.
			if (recover.getAbsolutePath().endsWith(".dat")) {
				data = this.loadFile(surveyId, recover.getName(), "UTF-8", false);
			}

			if (data != null) {
				// For a restored case, the survey's RessourceAccess removes the case's quota tags
				// and renameFile is called. Media are then restored, and the id state is set to
				// finished for a complete or cancelled for a break.
				final RessourceAccess res = this.server.getAccessForSurvey(surveyId);
				res.removeTags(surveyId, data.getCQuota().toArray(new String[0]));
				res.renameFile(surveyId, respId);
				this.restoreMedia(surveyId, respId);
				res.setIdState(surveyId, data.getRespId(), data.isCompleted() ? IDSTATE.finished : IDSTATE.cancelled);
			}
		}

		return success;
	}

	/**
	 * overwrite existing case
	 * 
	 * @param data
	 */
	public final synchronized boolean writeCase(final SurveyInfo data) {
		if (data == null) {
			return false;
		}
		// Only an existing file of the same kind is overwritten, because the lookup uses the
		// case's completed flag; without one, false is returned.
		final File target = this.findCaseFile(data.getSurveyName(), data.getSurveyId(), data.isCompleted());
		if (target == null) {
			return false;
		}
		// The old file name is kept, so its date field stays as it was.
		data.serialize().loadFileHandled(target.getAbsolutePath(), "UTF-8", this.formatter);
		return true;
	}
}
