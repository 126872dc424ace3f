package quabedex.base;

import quabedex.base.json.model.IDEntry;

/**
 * An id list (respo.lst/respm.lst) split around one entry: the lines before the
 * entry, the entry itself and the lines after it.
 */
final class IdFile {

	/** the matched entry, null if not found (or to remove it on save) */
	IDEntry entry;

	/** the lines after the entry */
	final LineBuffer entryExtras = new LineBuffer();

	/** the lines before the entry (all lines if there is no match) */
	final LineBuffer otherEntries = new LineBuffer();

	IdFile() {
	}

	/**
	 * Writes the id list back: the other entries, the (changed) entry and the
	 * following lines.
	 */
	void save(String path) {
		LineBuffer out = new LineBuffer();
		out.addAll(this.otherEntries);
		if (this.entry != null) {
			out.addLine(this.entry.serialize());
		}
		out.addAll(this.entryExtras);
		out.saveFile(path);
	}
}
