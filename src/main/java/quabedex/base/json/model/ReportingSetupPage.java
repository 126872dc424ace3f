/*
 * Carries the reporting settings and the tab file names a survey offers, plus flags and a message
 * about the outcome of loading or saving them.
 */
package quabedex.base.json.model;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import quabedex.base.enums.UI_PAGE;

/**
 * Einstellungen der Berichte (reporting.json) und die verfügbaren Tabellendateien einer Umfrage.
 */
public class ReportingSetupPage extends Base {
	private static final long serialVersionUID = -2195418707411366542L;

	private ReportingConfig config;
	private boolean failed;
	private boolean reload;
	private String message;
	/**
	 * Holds plain file names, not paths.
	 */
	private List<String> tabFiles = new LinkedList<>();

	public ReportingSetupPage() {
		super(UI_PAGE.reportingsetup);
	}

	public final void setConfig(ReportingConfig config) {
		this.config = config;
	}

	public final void setFailed(boolean failed) {
		this.failed = failed;
	}

	public final void setReload(boolean reload) {
		this.reload = reload;
	}

	public final void setMessage(String message) {
		this.message = message;
	}

	/**
	 * Replaces the whole list with the files' names; with null the list stays empty.
	 */
	public final void setTabFiles(List<File> files) {
		// Clearing first means a repeated call does not keep names from an earlier scan.
		tabFiles.clear();
		if (files == null)
			return;
		for (File f : files)
			tabFiles.add(f.getName());
	}

	/** eine Tabellendatei, die ein Benutzerfilter nennt, die es aber nicht (mehr) gibt */
	public final void addTabFile(String name) {
		// Skips null and names already listed, so calling it after setTabFiles appends only the
		// names still missing, at the end of the list.
		if (name != null && !tabFiles.contains(name))
			tabFiles.add(name);
	}
}
