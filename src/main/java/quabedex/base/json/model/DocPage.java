/*
 * Lists every non-hidden file below a directory as a path relative to it, for the doc page.
 */
package quabedex.base.json.model;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import quabedex.base.enums.UI_PAGE;

/**
 * Liste der Dokumente (Dateien) unter einem Verzeichnis, als Pfade relativ zu ihm.
 */
public class DocPage extends Base {
	private static final long serialVersionUID = 8236106401796530785L;

	private List<String> files = new LinkedList<>();

	public DocPage() {
		super(UI_PAGE.doc);
	}

	/**
	 * Clears earlier results first, so calling it again does not pile up entries.
	 */
	public final void scanDirectory(File dir) {
		files.clear();
		scan(dir, "");
	}

	private void scan(File dir, String prefix) {
		// listFiles returns null when dir is not a readable directory, so nothing is added.
		File[] entries = dir.listFiles();
		if (entries == null)
			return;
		// Sorting by path gives a stable order. Example: entries "a/x.txt" and "b.pdf" yield
		// ["a/x.txt","b.pdf"], because the folder a is visited before b.pdf.
		Arrays.sort(entries);
		for (File f : entries) {
			// Hidden folders are skipped whole, including all files inside them.
			if (f.isHidden())
				continue;
			if (f.isDirectory())
				scan(f, prefix + f.getName() + "/");
			else
				files.add(prefix + f.getName());
		}
	}
}
