/*
 * Background thread that, while the server accepts requests, wakes every ten minutes and purges
 * stale data lists from the shared cache, logging start and stop with the cache's creation time.
 */
package quabedex.html.server;

import quabedex.base.RessourceAccess;
import quabedex.base.enums.LOGLEVEL;

/**
 * checks expiration time of datalists periodically
 */

final class DatalistsManager extends Thread {
	private Datalists datalists;

	DatalistsManager(Datalists datalists) {
		this.datalists = datalists;
	}

	public final void run() {
		RessourceAccess res=datalists.server.getFileRessources();
		res.logMessage(LOGLEVEL.INFO, "Starting datalists manager. "+datalists.ts);
	
		while (datalists.server.isAccepting()) {
			try {
				// An interrupt only cuts the wait short; the loop then checks isAccepting again
				// before the next sleep.
				sleep(1*60*10000); // 10 min.
				datalists.purgeExpired();
			}
			catch (InterruptedException ie) {
				// ok.
			}
		}
		res.logMessage(LOGLEVEL.INFO, "Stopping datalists manager. "+datalists.ts);
	}
}
