/*
 * Background task, for servlet builds only, that flushes the resource caches every 30 seconds
 * while the server accepts requests, logging start and stop with its creation time.
 */
package quabedex.html.server;

import java.util.Date;

import quabedex.base.BuildConfig;
import quabedex.base.RessourceAccess;
import quabedex.base.enums.LOGLEVEL;

/**
 * periodically flushes cached LiveTabs data
 */
public final class LiveTabsCleaner implements Runnable {
	private long start;
	private SurveyServer server;
	
	public LiveTabsCleaner(SurveyServer server) {
		this.server=server;
		start=new Date().getTime();
	}
	
	public final void run() {
		// only in servlet builds
		if(!BuildConfig.isServletBuild())
			return;
		RessourceAccess res=server.getFileRessources();
		
		res.logMessage(LOGLEVEL.INFO, "Starting LiveTabs data cleaner. "+start);
		while (server.isAccepting()) {
			try {
				// 30000 ms is 30 seconds; an interrupt only shortens the wait before the next
				// flush.
				Thread.sleep(30000);
				res.flushCaches();
			}
			catch (InterruptedException ie) {
				// ok.
			}
		}
		server.getFileRessources().logMessage(LOGLEVEL.INFO, "Stopping LiveTabs data cleaner. "+start);
	}

}
