package quabedex.base;

/**
 * Pruefungen beim Uebersetzen eines Skripts.
 */
public final class ScriptValidator
{

	private ScriptValidator() {
	}

	/**
	 * Warnt, wenn eine Anweisung einen schon gesetzten Wert neu festlegt.
	 *
	 * @param reporter Ausgabe der Meldungen
	 * @param keyword  Schluesselwort der Anweisung
	 * @param previous bisheriger Wert (null oder leer: nicht gesetzt)
	 */
	public static void warnIfRedefined(MessageReporter reporter, String keyword, Object previous) {
		if (previous == null)
			return;
		if (previous instanceof String && ((String) previous).isEmpty())
			return;
		reporter.reportDebugWarning(keyword + " redefined");
	}
}
