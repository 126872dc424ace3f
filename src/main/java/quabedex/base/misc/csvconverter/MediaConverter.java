package quabedex.base.misc.csvconverter;

/**
 * Conversion of exported case files (open answers, media lists) into tables.
 */
public final class MediaConverter {

	/**
	 * Format of the converted table.
	 */
	public enum RESULT_TYPE {
		/** HTML table with links */
		HTML,
		/** CSV for spreadsheets (HYPERLINK formulas) */
		CSV
	}

	private MediaConverter() {
	}
}
