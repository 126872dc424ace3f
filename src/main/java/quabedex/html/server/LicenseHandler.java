/*
 * Background task that, on builds other than client builds, registers the server's license key
 * again once per calendar day while the server accepts requests, checking every ten minutes.
 */
package quabedex.html.server;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import quabedex.base.BuildConfig;
import quabedex.base.enums.LOGLEVEL;
import quabedex.base.misc.DataUtils;

/**
 * regularly checks and updates license
 */
public final class LicenseHandler implements Runnable {
	private long start;
	private SurveyServer server;
	
	public LicenseHandler(SurveyServer server) {
		this.server=server;
		start=new Date().getTime();
	}
	
	public final void run() {
		// on client builds, do nothing
		if(BuildConfig.isClientBuild())
			return;

		server.getFileRessources().logMessage(LOGLEVEL.INFO, "Starting license handler. "+start);
		Calendar cd=Calendar.getInstance(Locale.GERMANY);
		// Day of the year seen at start; registration happens only when it changes, so the first
		// call comes after the first change of day, not at start.
		int day=cd.get(Calendar.DAY_OF_YEAR);
	
		while (server.isAccepting()) {
			try {
				Thread.sleep(1*60*10000); // 10 min.
				cd=Calendar.getInstance(Locale.GERMANY);
				// Comparing day of year also catches the change of year, for example from 365 to
				// 1.
				int day2=cd.get(Calendar.DAY_OF_YEAR); 
				if(day2!=day) {
					day=day2; // new day
					String licensekey=server.getLicenseKey();
					if(!DataUtils.isAnyEmpty(licensekey)) { // register license once a day
						server.registerLicense(licensekey);
					}
				}
			}
			catch (InterruptedException ie) {
				// ok.
			}
		}
		server.getFileRessources().logMessage(LOGLEVEL.INFO, "Stopping license handler. "+start);
	}
}
