/*
 * Background thread that, while the server accepts requests, wakes every ten minutes and purges
 * expired readers from the shared skript reader cache, logging start and stop with the cache's
 * creation time.
 */
package quabedex.html.server;

import quabedex.base.RessourceAccess;
import quabedex.base.enums.LOGLEVEL;

/**
 * checks expiration time of skriptreader periodically
 */

final class SkriptReaderManager extends Thread {
	private CachedSkriptReaders readers;

	SkriptReaderManager(CachedSkriptReaders readers) {
		this.readers = readers;
	}

	public final void run() {
		RessourceAccess res=readers.server.getFileRessources();
		res.logMessage(LOGLEVEL.INFO, "Starting skript reader manager. "+readers.ts);
	
		while (readers.server.isAccepting()) {
			try {
				sleep(1*60*10000); // 10 min.
				readers.purgeExpired();
			}
			catch (InterruptedException ie) {
				// ok.
			}
		}
		res.logMessage(LOGLEVEL.INFO, "Stopping skript reader manager. "+readers.ts);
	}
}
