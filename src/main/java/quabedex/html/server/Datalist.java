/*
 * Caches the entries of one data list loaded from a file for one survey, and searches them by
 * label, text or a named attribute. Each instance remembers when it was last accessed and the
 * file's modification time at load, which isStale uses to decide removal from the cache.
 */
package quabedex.html.server;

import java.io.File;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import quabedex.base.json.model.ListData;
import quabedex.base.misc.DataUtils;

/**
 * cached datalist
 */
public class Datalist extends LinkedList<ListData> {

	private static final long serialVersionUID = 3271525235359403414L;
	private String survey, name;
	private Date latestAccess; // time of last access
	/**
	 * False by default, which matches the search text anywhere in a value; true matches only at
	 * the start of a value.
	 */
	private boolean matchFromLineStart;
	private File origin;
	private long originLastModified; // last modification time when loaded
	
	/**
	 * ctor
	 * @param survey survey the datalist belongs to
	 * @param name name of datalist
	 * @param origin loaded file
	 */
	public Datalist(String survey, String name, File origin) {
		super();
		this.survey = survey;
		this.name = name;
		this.latestAccess = new Date();
		this.origin = origin;
		this.originLastModified = origin.lastModified();
	}

	public final List<ListData> search(String key, String searchstring) {
		List<ListData> result = new LinkedList<ListData>();
		// An empty key or empty search text gives an empty result rather than matching everything.
		if (DataUtils.isAnyEmpty(key) || DataUtils.isAnyEmpty(searchstring)) {
			return result;
		}
	
		// Both sides are lowercased, so case is ignored: with prefix matching off, "ber" finds
		// "Berlin" and "Alberta"; with it on, only "Berlin".
		key = key.toLowerCase();
		searchstring = searchstring.toLowerCase();
		
		if (key.equals("label")) {
			for (ListData item : this) {
				// Concatenating an empty string turns the label into text whatever its type, and a
				// null label becomes the text "null".
				String value = (item.getLabel()+"").toLowerCase();
				if (matchFromLineStart && value.startsWith(searchstring)) {
					result.add(item);
				}
				else if (!matchFromLineStart && value.contains(searchstring)) {
					result.add(item);
				}
			}
		}
		else if (key.equals("text")) {
			for (ListData item : this) {
				String value = item.getText().toLowerCase();
				if (matchFromLineStart && value.startsWith(searchstring)) {
					result.add(item);
				}
				else if (!matchFromLineStart && value.contains(searchstring)) {
					result.add(item);
				}
			}
		}
		else {
			String value;
			for (ListData item : this) {
				// Any other key is read as a single attribute first; only when that is null is it
				// read as a multi-valued attribute set.
				if((value = item.getAttribute(key))!=null) {
					value = value.toLowerCase();
					if (matchFromLineStart && value.startsWith(searchstring)) {
						result.add(item);
					}
					else if (!matchFromLineStart && value.contains(searchstring)) {
						result.add(item);
					}
				}
				else {
					List<String> values = item.getAttributeSet(key);
					if(values!=null) {
						for(String cvalue: values) {
							cvalue=cvalue.toLowerCase();
							if (matchFromLineStart && cvalue.startsWith(searchstring)) {
								result.add(item);
								// Stopping at the first matching value adds the item only once,
								// even if several of its values match.
								break;
							}
							else if (!matchFromLineStart && cvalue.contains(searchstring)) {
								result.add(item);
								break;
							}
						}
					}
				}
			}
		}

		return result;
	}

	/**
	 * find entries with label matching criterion
	 */
	public final List<ListData> findByValue(Integer searchstring) {
		List<ListData> result = new LinkedList<ListData>();
		if ( searchstring == null) {
			return result;
		}
		
		for (ListData item : this) {
			if(item.getLabel()==searchstring) {
				result.add(item);
				}
			}
		return result;
		
	}
	
	public final String getSurvey() {
		return survey;
	}
	
	public final String getName() {
		return name;
	}

	public final void markAccessed() {
		latestAccess = new Date();
	}

	public final void setMatchFromLineStart(boolean matchFromLineStart) {
		this.matchFromLineStart = matchFromLineStart;
	}

	/**
	 * tests whether entry shall be removed from cache
	 * @return true if entry shall be removed from cache
	 */
	public final boolean isStale(){
		// A missing or changed source file makes the entry stale at once, whatever its access
		// time.
		if (!origin.exists() || origin.lastModified() != originLastModified)
			return true;
		
		long diff = new Date().getTime() - latestAccess.getTime();
	    // 60*60*1000 ms is one hour; an entry not accessed for longer than that counts as stale.
	    if (diff>(60*60*1000)) // gt hour ?
	    	return true;
	    else
	    	return false;
	}
}
