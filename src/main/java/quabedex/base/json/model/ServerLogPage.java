/*
 * Wraps a list of server log entries as page serverlog.
 */
package quabedex.base.json.model;

import java.util.List;

import quabedex.base.enums.UI_PAGE;
import quabedex.base.log.ServerLogEntry;

public class ServerLogPage extends Base {
	private static final long serialVersionUID = -7147626651939035602L;

	private List<ServerLogEntry> logs;

	public ServerLogPage() {
		super(UI_PAGE.serverlog);
	}

	/**
	 * Keeps the given reference, which may be null.
	 */
	public final void setLogs(List<ServerLogEntry> logs) {
		this.logs = logs;
	}
}
