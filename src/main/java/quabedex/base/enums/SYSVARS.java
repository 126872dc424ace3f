package quabedex.base.enums;

/**
 * Systemvariablen einer Befragung. Die Merkmale legen fest, ob eine Variable im
 * Export ausgezaehlt (count), als Kopfspalte (header) oder gemittelt (mean) wird:
 * Variablen mit Wertelabels wie Browser und Betriebssystem zaehlen und stehen im Kopf,
 * numerische wie die Dauer werden gemittelt.
 */
public enum SYSVARS
{
	_caseid(false, false, false),
	_browser(true, true, false),
	_os(true, true, false),
	_duration(false, false, true),
	_finished(false, false, false),
	_resume(false, false, false),
	_timeoutts(false, false, false),
	_currentmillis(false, false, false),
	_infomail(false, false, false),
	_infomailsubject(false, false, false),
	_infomailrecipient(false, false, false),
	_infomailsentts(false, false, false);

	private final boolean forcount;
	private final boolean forheader;
	private final boolean formean;

	private SYSVARS(boolean forcount, boolean forheader, boolean formean) {
		this.forcount = forcount;
		this.forheader = forheader;
		this.formean = formean;
	}

	public boolean isForcount() {
		return forcount;
	}

	public boolean isForheader() {
		return forheader;
	}

	public boolean isFormean() {
		return formean;
	}
}
