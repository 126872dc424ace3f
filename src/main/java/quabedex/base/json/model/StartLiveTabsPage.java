package quabedex.base.json.model;

import java.util.List;

import quabedex.base.enums.UI_PAGE;

/**
 * Ergebnis von startLiveTabs: die Kennung (uuid), unter der LiveTabs die vorbereiteten Daten abholt, oder die Fehler.
 */
public class StartLiveTabsPage extends Base {
	private static final long serialVersionUID = 5528101870613467224L;

	private List<String> errors;
	private String msg;
	private String surveyId;
	private String uuid;

	public StartLiveTabsPage() {
		super(UI_PAGE.startlivetabs);
	}

	public final void setErrors(List<String> errors) {
		this.errors = errors;
	}

	public final void setMsg(String msg) {
		this.msg = msg;
	}

	/** Kennung dieser Installation für LiveTabs */
	public final void setSurveyId(String surveyId) {
		this.surveyId = surveyId;
	}

	public final void setUuid(String uuid) {
		this.uuid = uuid;
	}
}
