package quabedex.base;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import quabedex.base.enums.LOGLEVEL;
import quabedex.base.json.model.ReportingUserFilter;
import quabedex.base.misc.FileUtils;

/**
 * Verwaltet die LiveTabs-Archive: die fuer einen Abruf vorbereiteten
 * Tabellendaten werden mit der Tabellendefinition des Benutzers gepackt
 * und unter einer Kennung (uuid) bis zum Download bereitgehalten.
 * <p>
 * Archive liegen in <c>&lt;licenseRoot&gt;/livetabs/&lt;uuid&gt;.zip</c>.
 * </p>
 */
final class ArchiveManager {

	/** Zeit in ms, nach der ein nicht abgeholtes Archiv verworfen wird */
	private static final long MAX_AGE = 10 * 60 * 1000L;

	private RessourceAccessImpl access;

	private String licenseRoot;

	/** zuletzt geladener Datenordner, wird von applyTemplate gepackt */
	private File loadedFolder;

	/** uuid -> Datenordner */
	private Map<String, File> folders = new HashMap<String, File>();

	/** uuid -> bereitgestelltes Archiv */
	private Map<String, File> archives = new HashMap<String, File>();

	/** uuid -> Umfrage */
	private Map<String, String> surveys = new HashMap<String, String>();

	/** uuid -> Zeitpunkt der Bereitstellung */
	private Map<String, Long> created = new HashMap<String, Long>();

	ArchiveManager(RessourceAccessImpl access, String licenseRoot) {
		this.access = access;
		this.licenseRoot = licenseRoot;
	}

	/**
	 * Uebernimmt einen vorbereiteten Datenordner.
	 * 
	 * @param folder der Ordner mit den Tabellendaten
	 * @return false, wenn der Ordner fehlt oder leer ist
	 */
	public final synchronized boolean loadArchive(File folder) {
		this.loadedFolder = null;
		if (folder == null || !folder.isDirectory()) {
			return false;
		}
		String[] content = folder.list();
		if (content == null || content.length == 0) {
			this.access.logMessage(LOGLEVEL.ERROR, "No LiveTabs data in " + folder.getAbsolutePath());
			return false;
		}
		this.loadedFolder = folder;
		return true;
	}

	/**
	 * Legt die Tabellendefinition des Benutzers zum geladenen Datenordner
	 * und packt beides als Archiv fuer <c>uuid</c>.
	 * 
	 * @param uuid Kennung des Abrufs
	 * @param surveyId die Umfrage
	 * @param user der Benutzer, dessen Reporting-Filter die Tabellendefinition nennt
	 * @return true, wenn das Archiv bereitsteht
	 */
	public final synchronized boolean applyTemplate(String uuid, String surveyId, String user) {
		File folder = this.loadedFolder;
		this.loadedFolder = null;
		if (folder == null) {
			return false;
		}

		String tabFile = "a.tab";
		ReportingUserFilter filter = this.access.loadReportingUserFilter(surveyId, user);
		if (filter != null && filter.getTabFile() != null) {
			tabFile = filter.getTabFile();
		}
		File template = RessourceAccessImpl.joinPath(folder.getParentFile().getAbsolutePath(), tabFile);
		if (!template.exists()) {
			template = RessourceAccessImpl.joinPath(this.licenseRoot, "gtc", tabFile);
		}

		File archiveDir = RessourceAccessImpl.joinPath(this.licenseRoot, "livetabs");
		if (!archiveDir.exists() && !archiveDir.mkdirs()) {
			this.access.logMessage(LOGLEVEL.ERROR, "Couldn't create " + archiveDir.getAbsolutePath());
			return false;
		}
		File archive = RessourceAccessImpl.joinPath(archiveDir.getAbsolutePath(), uuid + ".zip");

		try (ZipOutputStream zipOut = new ZipOutputStream(new FileOutputStream(archive))) {
			for (File f : folder.listFiles()) {
				FileUtils.addToZip("", f.getAbsolutePath(), zipOut, false, null);
			}
			if (template.exists()) {
				FileUtils.addToZip("", template.getAbsolutePath(), zipOut, false, null);
			}
		} catch (IOException e) {
			this.access.logMessage(LOGLEVEL.ERROR, "Couldn't create " + archive.getAbsolutePath());
			archive.delete();
			return false;
		}

		this.folders.put(uuid, folder);
		this.archives.put(uuid, archive);
		this.surveys.put(uuid, surveyId);
		this.created.put(uuid, System.currentTimeMillis());
		return true;
	}

	/**
	 * @param uuid Kennung des Abrufs
	 * @return das bereitgestellte Archiv oder null
	 */
	public final synchronized File getConfigFile(String uuid) {
		File archive = this.archives.get(uuid);
		if (archive == null || !archive.exists()) {
			return null;
		}
		return archive;
	}

	/**
	 * Erzeugt ein Archiv, das statt der Daten nur die Meldung enthaelt.
	 * 
	 * @param message die Meldung fuer den Abrufer
	 * @return die temporaere Datei oder null
	 */
	public final File getResultFile(String message) {
		File result = this.access.getLocalFile("_livetabs.zip");
		try (ZipOutputStream zipOut = new ZipOutputStream(new FileOutputStream(result))) {
			zipOut.putNextEntry(new ZipEntry("message.txt"));
			zipOut.write(message.getBytes(StandardCharsets.UTF_8));
			zipOut.closeEntry();
		} catch (IOException e) {
			this.access.logMessage(LOGLEVEL.ERROR, "Couldn't create " + result.getAbsolutePath());
			return null;
		}
		return result;
	}

	/**
	 * @param surveyId die Umfrage
	 * @return true, wenn fuer die Umfrage ein Archiv bereitsteht
	 */
	public final synchronized boolean isValidSurvey(String surveyId) {
		return this.surveys.containsValue(surveyId);
	}

	/**
	 * Verwirft Archiv und Datenordner eines Abrufs.
	 * 
	 * @param uuid Kennung des Abrufs
	 */
	public final synchronized void discard(String uuid) {
		File archive = this.archives.remove(uuid);
		if (archive != null && archive.exists() && !archive.delete()) {
			this.access.logMessage(LOGLEVEL.ERROR, "Couldn't delete " + archive.getAbsolutePath());
		}
		File folder = this.folders.remove(uuid);
		if (folder != null && folder.exists()) {
			try {
				FileUtils.deleteFolder(folder);
			} catch (FileNotFoundException e) {
				this.access.logMessage(LOGLEVEL.ERROR, "Couldn't delete " + folder.getAbsolutePath());
			}
		}
		this.surveys.remove(uuid);
		this.created.remove(uuid);
	}

	/**
	 * Verwirft alle Archive, die nicht rechtzeitig abgeholt wurden.
	 */
	public final synchronized void clearCache() {
		long limit = System.currentTimeMillis() - MAX_AGE;
		Iterator<Map.Entry<String, Long>> it = new HashMap<String, Long>(this.created).entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, Long> entry = it.next();
			if (entry.getValue() < limit) {
				this.discard(entry.getKey());
			}
		}
	}
}
