/*
 * Identifies one stored data record by respondent id and lfd; getKey returns the lfd, and equality
 * compares these two fields only.
 */
package quabedex.base;

import java.io.Serializable;

public class DataIdentifier implements Serializable, Named {

	private static final long serialVersionUID = -5983702501972289633L;

	public String respid, lfd, date;
	/**
	 * Not set by the constructor, so it starts at 0.
	 */
	public int numBreaks;
	public boolean isBrkDat;
	private long lastModified;
	
	public DataIdentifier(String respid, String lfd, String date, boolean isBrk, long lastModified) {
		this.respid = respid;
		this.lfd = lfd;
		this.date = date;
		this.isBrkDat = isBrk;
		this.lastModified = lastModified;
	}
	
	@Override
	public final String getKey() {
		return lfd;
	}

	public final long getLastModified() {
		return lastModified;
	}
	
	@Override
	public boolean equals(Object obj) {
		DataIdentifier id;
		if (! (obj instanceof DataIdentifier)) return false;
		id = (DataIdentifier) obj;
		// Date, break state and modification time are ignored here.
		return (this.respid.equals(id.respid) && this.lfd.equals(id.lfd));
	}
	
}
