/*
 * Narrows the transfer filter's data-file rule to cancelled CAPI cases of one interviewer, while
 * other file types still pass through the base rules. Two ID sets are loaded once at construction,
 * and each accepted data file adds an ID to a set that callers read after the scan.
 */
package quabedex.base.filter;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import quabedex.base.RessourceAccess;
import quabedex.base.enums.IDSTATE;
import quabedex.base.enums.MIXEDMODE;
import quabedex.base.json.model.IDEntry;
import quabedex.base.tokenizer.Token;

/**
 * A special filter for canceled CAPI cases of an interviewer.
 */
public final class CancelledCaseFilter extends TransferFileFilter {
	private Set<String> cancelledRespIds;
	private String interviewer;
	private Set<String> collectedRespIds;
	private Set<String> excludedRespIds;
	private RessourceAccess access;

	public CancelledCaseFilter(RessourceAccess access, String flavour, String interviewer) {
		super(flavour, true, false, true, true, true, true, true);
		this.access = access;
		this.interviewer = interviewer;
		this.cancelledRespIds = new HashSet<String>();
		collectedRespIds = new HashSet<String>();
		excludedRespIds = new HashSet<String>();
		// Must follow the super call, because the lookups use folderName as set by the base
		// constructor; the sets are never reloaded afterwards.
		loadCancelledIds();
	}

	private void loadCancelledIds() {
		excludedRespIds = access.listKeys(folderName, interviewer);
		cancelledRespIds.clear();
		// Entries with no interviewer count for every interviewer.
		for (IDEntry entry : access.listIdsByFlag(folderName, false))
			if ((entry.interviewer == null || entry.interviewer.equals(interviewer)) && entry.mode == MIXEDMODE.CAPI
					&& entry.state == IDSTATE.cancelled)
				cancelledRespIds.add(entry.respid);
	}

	/**
	 * Gets a list of the respids that have been collected during the filter scan.
	 * 
	 * @return The collected ID set.
	 */
	public final Set<String> getCollectedRespIds() {
		return collectedRespIds;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see quabedex.base.filter.TransferFileFilter#acceptDatFile(java.io .File,
	 * java.lang.String)
	 */
	@Override
	protected final boolean acceptDatFile(File directory, String filename) {
		Token[] info;
		// Only names that pass the base .dat check and split on '#' into exactly five tokens are
		// examined; all other names are rejected.
		if (super.acceptDatFile(directory, filename) && (info = Token.tokenize(filename, '#')).length == 5) {

			String interviewerId = info[2].getText();
			if (excludedRespIds.contains(interviewerId))
				return false;

			String caseId = info[1].getText();
			if (cancelledRespIds.contains(caseId)) {
				// Adds the third token, not the case token; the set only grows and is never
				// cleared.
				collectedRespIds.add(interviewerId);
				return true;
			}
		}
		return false;
	}

}
