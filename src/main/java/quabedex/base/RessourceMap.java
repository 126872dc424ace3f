/*
 * Serves text resources from a raw HashMap; both get and getText log an ERROR through the held
 * RessourceAccess when a key yields null, then return null.
 */
package quabedex.base;

import java.util.HashMap;

import quabedex.base.enums.LOGLEVEL;

public class RessourceMap extends HashMap {

	private static final long serialVersionUID = 70193619502493224L;

	private RessourceAccess ra;

	public RessourceMap(RessourceAccess resourceAccess) {
		super();
		this.ra = resourceAccess;
	}

	public final String getText(Object key) {
		// A stored value that is not a String makes this cast throw ClassCastException.
		String result = (String) super.get(key);
		if (result == null) {
			ra.logMessage(LOGLEVEL.ERROR, "Textressource not found: " + key);
		}
		return result;
	}

	@Override
	public String get(Object obj) {
		return getText(obj);
	}
}
