/*
 * Holds one respondent id entry, whose fields already carry the new values, together with four
 * flags that record which parts of it changed. Callers raise the flags through the setters, and
 * getMessage then reads both the flags and the entry to build a one-line summary.
 */
package quabedex.base;

import java.util.LinkedList;
import java.util.List;

import quabedex.base.json.model.IDEntry;

/**
 * The changes made to one respondent id entry (state, password, mixed mode,
 * interviewer).
 */
public class IdChangeSet {

	/** the changed entry (holds the new values) */
	private final IDEntry entry;
	/**
	 * All four flags start false, and only the matching setter raises them.
	 */
	private boolean stateChanged;
	private boolean passwordChanged;
	private boolean mixedModeChanged;
	private boolean interviewerChanged;

	public IdChangeSet(IDEntry entry) {
		this.entry = entry;
	}

	public final boolean isStateChanged() {
		return stateChanged;
	}

	public final void setStateChanged(boolean stateChanged) {
		this.stateChanged = stateChanged;
	}

	public final boolean isPasswordChanged() {
		return passwordChanged;
	}

	public final void setPasswordChanged(boolean passwordChanged) {
		this.passwordChanged = passwordChanged;
	}

	public final boolean isMixedModeChanged() {
		return mixedModeChanged;
	}

	public final void setMixedModeChanged(boolean mixedModeChanged) {
		this.mixedModeChanged = mixedModeChanged;
	}

	public final boolean isInterviewerChanged() {
		return interviewerChanged;
	}

	public final void setInterviewerChanged(boolean interviewerChanged) {
		this.interviewerChanged = interviewerChanged;
	}

	/**
	 * @return a short summary, e.g. "4711: state=active, password"
	 */
	public final String getMessage() {
		// The parts always come in the order state, password, mode, interviewer, whatever order
		// the setters were called in.
		List<String> parts = new LinkedList<String>();
		if (stateChanged) {
			parts.add("state=" + entry.state);
		}
		if (passwordChanged) {
			parts.add("password");
		}
		if (mixedModeChanged) {
			parts.add("mode=" + entry.mode);
		}
		if (interviewerChanged) {
			// A null interviewer is printed as an empty value, giving "interviewer=" rather than
			// "interviewer=null".
			parts.add("interviewer=" + (entry.interviewer == null ? "" : entry.interviewer));
		}
		// For example, respid 4711 with only the password flag gives "4711: password", and with no
		// flag set it gives "4711: -".
		return String.format("%s: %s", entry.respid, parts.isEmpty() ? "-" : String.join(", ", parts));
	}
}
