package de.jalvivan.q.webcati;

import java.util.LinkedHashMap;

import quabedex.html.server.SurveyServer;

/**
 * Map for keeping track of address labels
 * 
 */
public class AddressLabellists extends LinkedHashMap {

	private static final long serialVersionUID = -5086033265494120804L;
	private SurveyServer server;
	private Thread tLabellist;
	private long timestamp;
	
	/**
	 * Thread-safe accessor to a member of this collection. 
	 * 
	 * @param key
	 * @return the labels stored under the key
	 */
	public final synchronized AddressLabels findLabels(Object key) {
		return (AddressLabels) super.get(key);
	}

	/**
	 * Thread-safe puts a member of this collection.
	 * 
	 * @param gop
	 * @param labels
	 */
	public final synchronized AddressLabels putLabels(Long gop, AddressLabels labels) {
		return (AddressLabels) super.put(gop, labels);
	}

	/**
	 * Clears a member of this collection
	 * 
	 * @param key
	 * @return the removed labels
	 */
	public final synchronized AddressLabels removeLabels(Object key) {
		AddressLabels labels = (AddressLabels) super.remove(key);
		return labels;
	}

	public final Thread getLabellistThread() {
		return tLabellist;
	}
	
	/**
	 * Routing the plain Map calls through the synchronized methods makes get, put and remove take
	 * the same lock.
	 */
	@Override
	public Object get(Object key) {
		return findLabels(key);
	}

	@Override
	public Object remove(Object key) {
		return removeLabels(key);
	}
	
	/**
	 * The key must be a Long and the value AddressLabels. Anything else fails the cast with a
	 * ClassCastException before the map changes.
	 */
	@Override
	public Object put(Object key, Object value) {
		return putLabels((Long) key, (AddressLabels) value);
	}
	
	

}
