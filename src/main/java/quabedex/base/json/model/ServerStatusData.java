/*
 * Builds the data for the status page, marked as page serverstatusdata. The constructor takes the
 * idle limit from the server; the caller then sets the count and adds one entry per running
 * interview.
 */
package quabedex.base.json.model;

import java.util.LinkedList;
import java.util.List;

import de.jalvivan.q.webcati.model.Interview;
import quabedex.base.enums.UI_PAGE;
import quabedex.html.qview.QuestionnaireView;
import quabedex.html.server.SurveyServer;

/**
 * Daten der Statusseite: Zahl der seit dem Start begonnenen Interviews und die laufenden Interviews.
 */
public class ServerStatusData extends Base {
	private static final long serialVersionUID = -4518770364520735923L;

	private int count;
	private int maxIdleSeconds;
	private List<Interview> interviews = new LinkedList<>();

	public ServerStatusData(SurveyServer server) {
		super(UI_PAGE.serverstatusdata);
		// Read once, so a later change on the server does not show here.
		this.maxIdleSeconds = server.getMaxIdleSeconds();
	}

	public final void setCount(int count) {
		this.count = count;
	}

	/**
	 * Each view is converted to an Interview right away, and the list keeps the order of the
	 * calls.
	 */
	public final void addInterview(QuestionnaireView view) {
		interviews.add(new Interview(view));
	}
}
