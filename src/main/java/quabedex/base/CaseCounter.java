package quabedex.base;

/**
 * Liest die Faelle einer Umfrage, die ohne Daten abgelegt wurden
 * (Ordner <c>nodata</c>), eine Zeile je Falldatei.
 */
final class CaseCounter {

	/** die Dateinamen der Faelle ohne Daten */
	final LineBuffer buffer;

	CaseCounter(CaseStore store, String surveyId, String charset) {
		this.buffer = store.listNoDataFiles(surveyId);
		this.buffer.encoding = charset;
	}
}
