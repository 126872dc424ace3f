/*
 * Gives the frontend, as page startinterview, the survey name and the start options to offer.
 */
package quabedex.base.json.model;

import java.util.List;

import quabedex.base.enums.UI_PAGE;

/**
 * Startseite eines Interviews mit den Startoptionen der Umfrage (config.json).
 */
public class StartInterviewPage extends Base {
	private static final long serialVersionUID = -6706264018004357338L;

	private String survey;
	private List<String> startOptions;

	public StartInterviewPage(String survey) {
		super(UI_PAGE.startinterview);
		this.survey = survey;
	}

	/**
	 * Keeps the given reference; null leaves the options unset.
	 */
	public final void setStartOptions(List<String> startOptions) {
		this.startOptions = startOptions;
	}
}
