package quabedex.base.json.model;

import quabedex.base.enums.UI_PAGE;

/**
 * Rahmen der Statusseite; die laufenden Interviews holt das Frontend als ServerStatusData nach.
 */
public class ServerStatusPage extends Base {
	private static final long serialVersionUID = -1659034290744133106L;

	private boolean admin;
	private int idleLimit;

	public ServerStatusPage() {
		super(UI_PAGE.serverstatus);
	}

	public final void setAdmin(boolean admin) {
		this.admin = admin;
	}

	/** Sekunden, nach denen ein untätiges Interview beendet wird */
	public final void setIdleLimit(int idleLimit) {
		this.idleLimit = idleLimit;
	}
}
