package quabedex.base.log;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import quabedex.base.enums.LOGLEVEL;

/**
 * One line of a log file: <code>time TAB level TAB message</code>, the level
 * written as its shortcut (E, I, W).
 */
public class LogEntry implements Serializable {
	private static final long serialVersionUID = 1822346311908526411L;

	static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
	static final char SEPARATOR = '\t';

	private Date date;
	private LOGLEVEL level;
	private String message;

	protected LogEntry() {
		this.date = new Date();
		this.level = LOGLEVEL.INFO;
	}

	public LogEntry(LOGLEVEL level, String message) {
		this.date = new Date();
		this.level = level;
		this.message = message;
	}

	public final void setLevel(LOGLEVEL level) {
		this.level = level;
	}

	public final void setMessage(String message) {
		this.message = message;
	}

	final void setDate(Date date) {
		this.date = date;
	}

	/** the fields in front of the message (see SurveyLogEntry) */
	String formatFields() {
		return "";
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(new SimpleDateFormat(DATE_FORMAT).format(date)).append(SEPARATOR);
		sb.append(level == null ? LOGLEVEL.UNKNOWN.getShortcut() : level.getShortcut()).append(SEPARATOR);
		sb.append(formatFields());
		sb.append(message == null ? "" : message.replaceAll("[\\r\\n\\t]+", " "));
		return sb.toString();
	}

	/**
	 * Splits a log line into time, level, <code>fields</code> further columns and
	 * the message, and fills the entry.
	 *
	 * @return the further columns, or null for a line that is not a log entry
	 */
	static String[] parseInto(LogEntry entry, String line, int fields) {
		if (line == null) {
			return null;
		}
		String[] parts = line.split(String.valueOf(SEPARATOR), 3 + fields);
		if (parts.length < 3 + fields || parts[1].length() != 1) {
			return null;
		}
		try {
			entry.setDate(new SimpleDateFormat(DATE_FORMAT).parse(parts[0]));
		} catch (ParseException e) {
			return null;
		}
		entry.setLevel(LOGLEVEL.getInstance(parts[1].charAt(0)));
		entry.setMessage(parts[2 + fields]);
		String[] rest = new String[fields];
		System.arraycopy(parts, 2, rest, 0, fields);
		return rest;
	}
}
