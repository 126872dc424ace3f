package quabedex.base;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.List;

import quabedex.base.json.model.Feedback;
import quabedex.base.misc.FileUtils;

/**
 * Speichert die Rueckmeldungen (Feedback) der Befragten je Umfrage.
 * <p>
 * Die Liste liegt als JSON in <c>&lt;dataRoot&gt;/&lt;survey&gt;/feedback/feedback.json</c>,
 * Bildschirmfotos daneben als <c>&lt;millis&gt;.png</c>.
 * </p>
 */
final class FeedbackStore {

	/**
	 * Feedback lives in <dataRoot>/<survey>/feedback; only the last path element of a requested
	 * file name is used inside it.
	 */
	private static final String FEEDBACK_DIR = "feedback";

	private static final String FEEDBACK_FILE = "feedback.json";

	private String dataRoot;

	FeedbackStore(String dataRoot) {
		this.dataRoot = dataRoot;
	}

	private File getFolder(String surveyId) {
		return RessourceAccessImpl.joinPath(this.dataRoot, surveyId, FEEDBACK_DIR);
	}

	/**
	 * @param surveyId die Umfrage
	 * @return alle Rueckmeldungen, eine leere Liste wenn keine vorliegen
	 */
	public final synchronized List<Feedback> listFeedback(String surveyId) {
		// All public methods synchronize on this store, so the read-modify-write of feedback.json
		// is serialized for callers sharing one instance.
		List<Feedback> list = readFeedback(surveyId);
		return list == null ? new LinkedList<Feedback>() : list;
	}

	private List<Feedback> readFeedback(String surveyId) {
		File file = RessourceAccessImpl.joinPath(getFolder(surveyId).getAbsolutePath(), FEEDBACK_FILE);
		if (!file.exists()) {
			return new LinkedList<Feedback>();
		}
		try {
			List<Feedback> list = FileUtils.readJson(file, new FeedbackListTokenA(this).getType(), "UTF-8");
			return list == null ? new LinkedList<Feedback>() : list;
		} catch (IOException e) {
			e.printStackTrace();
			// An IOException yields null rather than an empty list, so saveFeedbackFile can stop
			// instead of rewriting feedback.json with only the new entry. listFeedback turns the
			// null into an empty list.
			return null;
		}
	}

	private boolean writeFeedback(String surveyId, List<Feedback> list) {
		File folder = getFolder(surveyId);
		if (!folder.exists() && !folder.mkdirs()) {
			return false;
		}
		try {
			FileUtils.writeJson(RessourceAccessImpl.joinPath(folder.getAbsolutePath(), FEEDBACK_FILE), list, "UTF-8");
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Bearbeitet eine Rueckmeldung: Erledigt-Markierung und Kommentar.
	 * 
	 * @param surveyId die Umfrage
	 * @param millis Zeitstempel der Rueckmeldung
	 * @param done erledigt
	 * @param comment Kommentar der Bearbeitung
	 * @return false, wenn die Rueckmeldung fehlt oder nicht gespeichert werden konnte
	 */
	public final synchronized boolean checkSpace(String surveyId, long millis, boolean done, String comment) {
		List<Feedback> list = listFeedback(surveyId);
		// Entries are matched by their millis; if several share it, only the first one is changed.
		for (Feedback feedback : list) {
			if (feedback.getMillis() == millis) {
				feedback.setDone(done);
				feedback.setComment(comment);
				return writeFeedback(surveyId, list);
			}
		}
		return false;
	}

	/**
	 * Schreibt eine Datei aus dem Feedback-Ordner (z.B. ein Bildschirmfoto) in den Stream.
	 * 
	 * @param surveyId die Umfrage
	 * @param fileName Name der Datei im Feedback-Ordner
	 * @param out Ziel
	 * @return false, wenn die Datei fehlt oder nicht gelesen werden konnte
	 */
	public final synchronized boolean exportTo(String surveyId, String fileName, OutputStream out) {
		// Only the last path element of fileName is used, so "x/../a.png" and "a.png" both resolve
		// to a.png inside the feedback folder.
		File file = RessourceAccessImpl.joinPath(getFolder(surveyId).getAbsolutePath(), new File(fileName).getName());
		if (!file.isFile()) {
			return false;
		}
		try (InputStream in = new FileInputStream(file)) {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			out.flush();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Fuegt eine Rueckmeldung hinzu; ein mitgeschicktes Bildschirmfoto wird
	 * als <c>&lt;millis&gt;.png</c> abgelegt.
	 * 
	 * @param feedback die Rueckmeldung
	 * @param screenshot das Bildschirmfoto oder null
	 * @return true, wenn alles gespeichert wurde
	 */
	public final synchronized boolean saveFeedbackFile(Feedback feedback, InputStream screenshot) {
		String surveyId = feedback.getSurvey();
		boolean success = true;
		if (screenshot != null) {
			File folder = getFolder(surveyId);
			if (!folder.exists() && !folder.mkdirs()) {
				return false;
			}
			String name = feedback.getMillis() + ".png";
			success = FileUtils.writeStream(RessourceAccessImpl.joinPath(folder.getAbsolutePath(), name), screenshot, null);
			if (success) {
				feedback.setScreenshot(name);
			}
		}
		// The screenshot is written first so its name is on the entry before the list is saved. If
		// only the screenshot fails, the entry is still stored without a screenshot name, but the
		// result is false.
		List<Feedback> list = readFeedback(surveyId);
		if (list == null) {
			return false;
		}
		list.add(feedback);
		return writeFeedback(surveyId, list) && success;
	}
}
