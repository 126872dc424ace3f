package quabedex.base.log;

/**
 * An entry read back from server.log.
 */
public class ServerLogEntry extends LogEntry {
	private static final long serialVersionUID = -4424874618155829745L;

	private ServerLogEntry() {
		super();
	}

	/**
	 * @return the entry of the line, or null if the line is not a log entry
	 */
	public static ServerLogEntry parse(String line) {
		ServerLogEntry entry = new ServerLogEntry();
		return parseInto(entry, line, 0) != null ? entry : null;
	}
}
