/*
 * Parses one paging request in the constructor and then collects the answer to it. The caller
 * reads the paging and filter values through the getters, sets both record counts, and adds one
 * row per matching entry with addRow. Missing or malformed numbers fall back to defaults rather
 * than throwing.
 */
package quabedex.base.json.model;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import quabedex.base.enums.IDSTATE;

/**
 * Server-side paging of the id table (jQuery DataTables): reads the request
 * parameters (<code>draw</code>, <code>start</code>, <code>length</code>,
 * <code>search[value]</code> and the filters <code>state</code>,
 * <code>single</code>, <code>multi</code>) and is written back as the
 * response (<code>draw</code>, <code>recordsTotal</code>,
 * <code>recordsFiltered</code>, <code>data</code>).
 */
public class DataTablesRequest implements Serializable {
	private static final long serialVersionUID = -6113245720513862981L;

	/**
	 * Read from the request and sent back unchanged, so the answer can be matched to the request
	 * it belongs to.
	 */
	private int draw;
	private int recordsTotal;
	private int recordsFiltered;
	private List<String[]> data = new LinkedList<>();

	/**
	 * These values exist only on the request side; marking them transient keeps them out of Java
	 * serialization of the answer.
	 */
	private transient int start;
	private transient int length;
	private transient String searchValue;
	private transient IDSTATE state;
	private transient boolean single;
	private transient boolean multi;

	public DataTablesRequest(Map<String, String[]> parameters) {
		// parseInt never throws here: a missing or non-numeric draw becomes 0.
		this.draw = parseInt(first(parameters, "draw"), 0);
		// A negative offset is clamped, so "-5" becomes 0.
		this.start = Math.max(0, parseInt(first(parameters, "start"), 0));
		// The fallback -1 makes a missing or unparsable length mean all rows, just as an explicit
		// -1 does; "25" stays 25.
		int len = parseInt(first(parameters, "length"), -1);
		this.length = len < 0 ? Integer.MAX_VALUE : len; // -1: alle Zeilen
		this.searchValue = first(parameters, "search[value]");

		// The state filter is matched by enum name, ignoring case, so "open" would match a
		// constant OPEN; an empty or unknown name leaves state null.
		String s = first(parameters, "state");
		if (s != null && !s.isEmpty()) {
			for (IDSTATE st : IDSTATE.values()) {
				if (st.name().equalsIgnoreCase(s)) {
					this.state = st;
				}
			}
		}
		// Only "true", "1" or "on" (case-insensitive except "1") turn a present flag on; any other
		// given value, such as "false", turns it off.
		this.single = parseFlag(first(parameters, "single"));
		this.multi = parseFlag(first(parameters, "multi"));
	}

	/**
	 * Returns the first value of a multi-valued parameter, or null when the map, the key or the
	 * value array is missing or empty.
	 */
	private static String first(Map<String, String[]> parameters, String name) {
		String[] v = parameters == null ? null : parameters.get(name);
		return v == null || v.length == 0 ? null : v[0];
	}

	/**
	 * The value is trimmed before parsing, so " 10 " gives 10; null or unparsable text gives the
	 * fallback.
	 */
	private static int parseInt(String value, int fallback) {
		try {
			return value == null ? fallback : Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return fallback;
		}
	}

	/** a missing filter selects the entries */
	private static boolean parseFlag(String value) {
		return value == null || value.equalsIgnoreCase("true") || value.equals("1") || value.equalsIgnoreCase("on");
	}

	/**
	 * Adds a table row for the entry: id, type, state, password, mode,
	 * interviewer and the preload values in the order of <code>headers</code>.
	 */
	public final void addRow(String[] headers, IDEntry entry) {
		// With null headers the row has only the six fixed columns.
		int n = headers == null ? 0 : headers.length;
		// Example: headers {"age","city"} give a row of length 8, with the age preload in row[6]
		// and the city preload in row[7].
		String[] row = new String[6 + n];
		row[0] = entry.respid;
		row[1] = entry.isMulti() ? "multi" : "single";
		row[2] = entry.state == null ? "" : entry.state.name();
		row[3] = entry.password == null ? "" : entry.password;
		row[4] = entry.mode == null ? "" : entry.mode.name();
		row[5] = entry.interviewer == null ? "" : entry.interviewer;
		// A missing preload map or a missing key leaves an empty string, so every row has the same
		// width.
		Map<String, String> preloads = entry.getPreloads();
		for (int i = 0; i < n; i++) {
			String v = preloads == null ? null : preloads.get(headers[i]);
			row[6 + i] = v == null ? "" : v;
		}
		data.add(row);
	}

	public final int getStart() {
		return start;
	}

	public final int getLength() {
		return length;
	}

	public final String getSearchValue() {
		return searchValue;
	}

	public final IDSTATE getState() {
		return state;
	}

	public final boolean getSingle() {
		return single;
	}

	public final boolean getMulti() {
		return multi;
	}

	public final void setRecordsTotal(int recordsTotal) {
		this.recordsTotal = recordsTotal;
	}

	public final void setRecordsFiltered(int recordsFiltered) {
		this.recordsFiltered = recordsFiltered;
	}
}
