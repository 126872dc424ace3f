/*
 * Collects the outcome of an ID upload as seven string lists: an error log, plus added, ignored
 * and merged entries for IDs and for preloads. The merge method combines results from separate
 * uploads by appending another result's entries onto this one's. The getters return the internal
 * lists themselves, so callers can add entries directly.
 */
package quabedex.base;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

/**
 * Ergebnis/Rückgabewert eines ID-Uploads
 * 
 *
 */
public class IDUploadResult implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Each list keeps insertion order and does not remove duplicates, so merging the same result
	 * twice repeats its entries.
	 */
	private List<String> errLog = new LinkedList<String>();
	private List<String> idsAdded = new LinkedList<String>();;	
	private List<String> idsIgnored = new LinkedList<String>();;
	private List<String> idsMerged = new LinkedList<String>();;
	
	private List<String> preloadsAdded = new LinkedList<String>();;	
	private List<String> preloadsIgnored = new LinkedList<String>();;
	private List<String> preloadsMerged = new LinkedList<String>();;

	/**
	 * Zusammenführung von Ergebnissen
	 * @param idur - IDUploadResult
	 */
	public final void merge(IDUploadResult idur) {
		// Appends entries in the other result's order, so merging A with errLog [x] into B with
		// errLog [y] leaves B with [y, x]; A is not changed.
		for ( String a : idur.errLog) this.errLog.add(a);
		for ( String a : idur.idsAdded) this.idsAdded.add(a);
		for ( String a : idur.idsIgnored) this.idsIgnored.add(a);
		for ( String a : idur.idsMerged) this.idsMerged.add(a);
		
		for ( String a : idur.preloadsAdded) this.preloadsAdded.add(a);
		for ( String a : idur.preloadsIgnored) this.preloadsIgnored.add(a);
		for ( String a : idur.preloadsMerged) this.preloadsMerged.add(a);		
	}

	/** @return List<String> - errLog */
	public final List<String> getErrLog() {
		return this.errLog;
	}

	/** @return List<String> - idsAdded */
	public final List<String> getIdsAdded() {
		return this.idsAdded;
	}

	/** @return List<String> - idsIgnored */
	public final List<String> getIdsIgnored() {
		return this.idsIgnored;
	}

	/** @return List<String> - idsMerged */
	public final List<String> getIdsMerged() {
		return this.idsMerged;
	}

	/** @return List<String> - preloadsAdded */
	public final List<String> getPreloadsAdded() {
		return this.preloadsAdded;
	}

	/** @return List<String> - preloadsIgnored */
	public final List<String> getPreloadsIgnored() {
		return this.preloadsIgnored;
	}

	/** @return List<String> - preloadsMerged */
	public final List<String> getPreloadsMerged() {
		return this.preloadsMerged;
	}

}
