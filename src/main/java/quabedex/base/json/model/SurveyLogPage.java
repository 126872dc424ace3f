/*
 * Wraps a list of survey log entries as page surveylog.
 */
package quabedex.base.json.model;

import java.util.List;

import quabedex.base.enums.UI_PAGE;
import quabedex.base.log.SurveyLogEntry;

public class SurveyLogPage extends Base {
	private static final long serialVersionUID = 2751336948805516411L;

	private List<SurveyLogEntry> logs;

	public SurveyLogPage() {
		super(UI_PAGE.surveylog);
	}

	/**
	 * Keeps the given reference, which may be null.
	 */
	public final void setLogs(List<SurveyLogEntry> logs) {
		this.logs = logs;
	}
}
