/*
 * Keeps cached skript readers in a list shared with a manager thread, started by the constructor,
 * that purges expired entries periodically. A lookup purges expired readers first, then looks for
 * a reader matching a name and animations; a match whose source files report a change through the
 * resource snapshot is dropped instead of returned. Every method that touches the contents is
 * synchronized on the list itself, and add is routed through addReader for the same reason, so the
 * manager and requests never interleave.
 */
package quabedex.html.server;

import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import quabedex.base.RessourceAccess;
import quabedex.base.enums.LOGLEVEL;
import quabedex.base.tokenizer.CachedSkriptReader;

public class CachedSkriptReaders extends LinkedList {

	private static final long serialVersionUID = -194734719800886059L;
	/**
	 * Creation time, printed in the manager's start and stop log lines so the two can be paired.
	 */
	long ts;
	SurveyServer server;
	private Thread thread;

	public CachedSkriptReaders(SurveyServer serverref) {
		super();
		this.server = serverref;
		ts = new Date().getTime();
		thread = new SkriptReaderManager(this);
		thread.start();
	}

	public final @SuppressWarnings("unchecked")
	synchronized CachedSkriptReader findReader(String name, String... animations) {
		// clean up expired entries first
		purgeExpired();

		final RessourceAccess res=server.getFileRessources();
		CachedSkriptReader found = null;

		try {
			for (Iterator iterator = iterator(); iterator.hasNext();) {
				CachedSkriptReader element=(CachedSkriptReader)iterator.next();

				if(element.matches(name,animations)) {
					// A true result from restoreSnapshot is treated as changed source files: the
					// reader is remembered for removal and the scan goes on.
					if(res.restoreSnapshot(element.getSourceFiles())) {
						found=element;
					}
					else {
						return element.touch(); // files unchanged, cached reader is still valid
					}
				}
			}

			
		// Only the last changed match is removed, and null tells the caller that no valid cached
		// reader exists.
		if (found != null) {
				res.logMessage(LOGLEVEL.INFO, "Cached SkriptReader removed (files modifies): " + found);
				remove(found);
		}		
		return null;
		}
		catch (Exception e) {
			System.out.println("Unexpected Exception in CachedSkriptReader.getList().");
			System.out.println("Requested: " + name + " | " + animations);
			System.out.println("Current lists in memory:");
			for(int i=0; i < this.size();i++) {
				CachedSkriptReader item = (CachedSkriptReader)this.get(i);
				if(item == null) {
					System.out.println("  null");
				} else {
					System.out.println("  " + item.getName() + " | " + item.getAnimations());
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
		RessourceAccess res = server.getFileRessources();
		List marked = new LinkedList();
		CachedSkriptReader element;

		// Expired entries are gathered first and removed afterwards, because removing from the
		// list while iterating over it would break the iterator.
		for (Iterator iterator = iterator(); iterator.hasNext();) {
			element = (CachedSkriptReader)iterator.next();
			if (element.isExpired())
				marked.add(element);
		}

		for (Iterator<CachedSkriptReader> iterator2 = marked.iterator(); iterator2.hasNext();) {
			CachedSkriptReader m=iterator2.next();
			res.logMessage(LOGLEVEL.INFO, "Cached SkriptReader removed (expired): "+m);
			remove(m);
		}
	}

	public final synchronized boolean addReader(CachedSkriptReader obj) {
		return super.add(obj);
	}

	public boolean add(Object o) {
		return addReader((CachedSkriptReader)o);
	}
}
