/*
 * Describes a language entry identified by its lrs string, with a modification date, an htmlSwitch
 * string and an availability flag, all set through setters. Equality and ordering compare only
 * lrs.
 */
package quabedex.base.json.model;

import java.io.Serializable;
import java.util.Date;

public class Language implements Serializable, Comparable<Object> {
	private static final long serialVersionUID = 2873924812369911182L;

	private String lrs;
	private Date modified;
	private String htmlSwitch;
	private boolean available;

	public final void setLrs(String lrs) {
		this.lrs = lrs;
	}

	public final void setModified(Date modified) {
		this.modified = modified;
	}

	public final void setHtmlSwitch(String htmlSwitch) {
		this.htmlSwitch = htmlSwitch;
	}

	/** false, wenn die Sprachdatei fehlt */
	public final void setAvailable(boolean available) {
		this.available = available;
	}

	/**
	 * Two languages are equal when their lrs strings match, whatever their other fields hold; a
	 * null lrs on this object makes the call throw.
	 */
	@Override
	public boolean equals(Object other) {

		if (!(other instanceof Language)) {
			return false;
		}

		Language castOther = (Language) other;
		return lrs.equals(castOther.lrs);
	}

	/**
	 * Orders by lrs string comparison. A null argument returns 1, so this entry sorts after it; a
	 * non-null argument that is not a Language throws ClassCastException.
	 */
	@Override
	public int compareTo(Object other) {
		Language castOther = (Language) other;
		return other == null ? 1 : lrs.compareTo(castOther.lrs);
	}
}
