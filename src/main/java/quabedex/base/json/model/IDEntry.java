/*
 * Models one respondent ID record: respid, state, optional password, mode and interviewer, plus a
 * multi flag, a state derived from data, and preloads. Records are read either from a
 * whitespace-separated line by the String constructor or from upload columns by parseEntry.
 * mergeFrom compares and updates them, and serialize writes them back in the layout the line
 * constructor reads.
 */
package quabedex.base.json.model;

import java.io.Serializable;
import java.util.Map;
import java.util.Objects;

import quabedex.base.SurveyFileStore;
import quabedex.base.enums.IDSTATE;
import quabedex.base.enums.MIXEDMODE;
import quabedex.base.misc.AesCipher;
import quabedex.base.misc.DataUtils;

public class IDEntry implements Serializable {

	private static final long serialVersionUID = -4166714627226147471L;

	public String respid;
	public String interviewer;
	private boolean isMulti;
	public MIXEDMODE mode;
	public String password;
	public IDSTATE state;
	private IDSTATE stateByData;
	private Map<String, String> preloads;
	
	public IDEntry() { this.state = IDSTATE.undef; this.mode = MIXEDMODE.undef; }
	
	/**
	 * Tokens are split on single whitespace characters, so two spaces give an empty token and
	 * shift the rest: "abc  fresh" yields respid abc, state undef from the empty token, and
	 * password fresh. More than five tokens leave respid empty and state and mode undef.
	 */
	public IDEntry(final String line) {
		this.state = IDSTATE.undef;
		this.mode = MIXEDMODE.undef;
		this.respid = "";
		String[] items = line.trim().split("\\s");
		if ((items.length <= 0) || (items.length > 5)) { return; }
		this.respid = items[0]; 
		// A lone respid counts as fresh; an unknown state name becomes undef rather than an error.
		this.state = (items.length == 1) ? IDSTATE.fresh : parseState(items[1]); 
		if (items.length > 2) { this.password = items[2]; }
		if (items.length > 3) { this.mode = parseMode(items[3]); }
		if (items.length > 4) { this.interviewer = items[4]; }
	}
	
	/**
	 * Each check flag is only reached when the earlier one is true, so checkMode without
	 * checkPassword has no effect. A missing or unknown mode in the fourth column returns null,
	 * because the caught exception covers both an invalid name and a too-short array. The line
	 * constructor instead falls back to undef.
	 */
	public static IDEntry parseEntry(String[] items, boolean checkPassword, boolean checkMode, boolean checkInterviewer) {
		
		if ((items == null) || (items.length < 2)) { return null; }
		if (!SurveyFileStore.isValidRespid(items[0])) { return null; }
		IDEntry ie = new IDEntry(items[0]);
		// Only "M", in either case, marks a multi entry.
		ie.isMulti = items[1].equalsIgnoreCase("M");
		if (!checkPassword) { return ie; }
		// Stores the hashed password, or null when the column is absent or empty.
		ie.password = ((items.length < 3) || DataUtils.isAnyEmpty(items[2])) ? null : AesCipher.hashPassword(items[2]);
		if (!checkMode) { return ie; }
		try { ie.mode = MIXEDMODE.valueOf(items[3]); } catch (Exception ex) { return null; }
		if (!checkInterviewer) { return ie; }
		ie.interviewer = (items.length > 4) ? items[4] : null;
		return ie;
	}
	
	/**
	 * Interviewer is always taken over, even when null, but does not count as a change. The result
	 * is true only when password or mode, if checked, actually differed.
	 */
	public final boolean mergeFrom(IDEntry idEntry, boolean checkPassword, boolean checkMode) {
		boolean rc = false;
		this.interviewer = idEntry.interviewer;
		if (checkPassword && !Objects.equals(this.password, idEntry.password)) {
			this.password = idEntry.password;
			rc = true;
		}
		if (checkMode && (this.mode != idEntry.mode)) {
			this.mode = idEntry.mode;
			rc = true;
		}
		return rc;
	}
	
	public final String serialize() {

		// pw, mode und interviewer nur, wenn mindestens eines davon gesetzt ist
		final String pw = DataUtils.isAnyEmpty(this.password) ? "" : password;
		final String mode = ((this.mode == null) || (this.mode == MIXEDMODE.undef)) ? "" : this.mode.name();
		final String interviewer = DataUtils.isAnyEmpty(this.interviewer) ? "" : this.interviewer;
		final StringBuilder sb = new StringBuilder();
		sb.append(this.respid); sb.append(' '); sb.append(this.state.name());
		// Empty slots keep their single spaces, so the line constructor finds each value at its
		// position. With password and mode empty and interviewer iv, the output is "respid state
		// iv", which splits into respid, state, "", "" and iv.
		if (!mode.isEmpty() || !pw.isEmpty() || !interviewer.isEmpty()) {
			sb.append(' '); sb.append(pw); sb.append(' '); sb.append(mode); sb.append(' ');
			sb.append(interviewer);
		}
		return sb.toString();
	}
	
	/**
	 * valueOf is case-sensitive; any failure, including a null name, yields undef.
	 */
	private static MIXEDMODE parseMode(final String s) {
		try { return MIXEDMODE.valueOf(s); } catch (Exception ex) { return MIXEDMODE.undef; }
	}
	
	private static IDSTATE parseState(final String s) {
		try { return IDSTATE.valueOf(s); } catch (Exception ex) { return IDSTATE.undef; }
	}

	public final boolean isMulti() { return this.isMulti; }
	public final void setMulti(boolean multi) { this.isMulti = multi; }
	
	public final IDSTATE getStateByData() { return stateByData; }
	public final void setStateByData(IDSTATE s) { this.stateByData = s; }

	public final Map<String, String> getPreloads() { return preloads; }
	public final void setPreloads(Map<String, String> preloads) { this.preloads = preloads; }
	
}
