package quabedex.base.enums;

/**
 * Schluesselwoerter der Skriptanweisungen (klein geschrieben): die Aktionsbloecke
 * (siehe {@link ABTYPE}) und die Unteranweisungen einer Frage.
 * {@link #unknown} steht fuer ein Wort, das kein Schluesselwort ist.
 */
public enum SCRIPT_COMMAND
{
	// Aktionsbloecke
	backactionblock, globalbackactionblock, changelanguageactionblock, cmplactionblock,
	continueactionblock, globalcontinueactionblock, initactionblock, globalinitactionblock,
	preassertionactionblock, globalpreassertionactionblock, resumeactionblock, startactionblock,
	timeoutactionblock,

	// Unteranweisungen einer Frage
	exporttext, exporttitle, json, labels,

	// nur fuer Woerter ohne Bedeutung:
	unknown;
}
