/*
 * Caches loaded data lists in a list shared with a DatalistsManager thread, started by the
 * constructor, that purges stale entries periodically. A lookup also purges first, then returns
 * the list matching both survey and name and refreshes its access time, so lists in use stay
 * cached. Every method that touches the contents is synchronized on this list, and add is routed
 * through addDatalist for the same reason.
 */
package quabedex.html.server;

import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * cache for data lists,
 * stale entries are purged periodically
 */
public class Datalists extends LinkedList {

	private static final long serialVersionUID = -5086033265494120804L;
	/**
	 * Creation time, logged by the manager when it starts and stops.
	 */
	long ts;
	SurveyServer server;
	private Thread thread;

	public Datalists(SurveyServer serverref) {
		super();
		this.server = serverref;
		ts = new Date().getTime();
		thread = new DatalistsManager(this);
		thread.start();
	}

	/**
	 * find datalist or null
	 * @return datalist instance or null
	 */
	public final @SuppressWarnings("unchecked")
	synchronized Datalist getDatalist(String survey, String name) {
		// clean up stale entries first
		purgeExpired();

		try {
			for (Iterator iterator = iterator(); iterator.hasNext();) {
				Datalist element = (Datalist)iterator.next();

				// Both survey and name must match; markAccessed restarts the one-hour idle limit
				// checked by isStale.
				if (element.getName().equals(name) && element.getSurvey().equals(survey)) {
						element.markAccessed();						
						return element;
				}
			}

			return null;
		}
		catch (Exception e) {
			System.out.println("Unexpected Exception in Datalists.getList().");
			System.out.println("Requested: " + survey + " | " + name);
			System.out.println("Current lists in memory:");
			for(int i=0; i < this.size();i++) {
				Datalist item = (Datalist)this.get(i);
				if(item == null) {
					System.out.println("  null");
				} else {
					System.out.println("  " + item.getSurvey() + " | " + item.getName());
				}
			}
			e.printStackTrace();
			return null;
		}
	}

	public final Thread getThread() {
		return thread;
	}

	public final synchronized void purgeExpired() {
		List<Datalist> marked = new LinkedList<Datalist>();
		Datalist element;

		// Stale entries are gathered before any are removed, so the iterator over this list is not
		// disturbed.
		for (Iterator iterator = iterator(); iterator.hasNext();) {
			element = (Datalist)iterator.next();
			if (element.isStale())
				marked.add(element);
		}

		for (Iterator<Datalist> iterator2 = marked.iterator(); iterator2.hasNext();) {
			Datalist m=iterator2.next();
			remove(m);
		}
	}

	public final synchronized boolean addDatalist(Datalist obj) {
		return super.add(obj);
	}

	public boolean add(Object o) {
		return addDatalist((Datalist)o);
	}
}
