/*
 * Background thread that pushes a Company's collected usage at most once per calendar day while
 * the survey server accepts requests. run wakes hourly, compares the day of year and calls
 * Company.sendUsage when the day changes. The first send therefore happens only after the first
 * day rollover, not at start. Errors inside one cycle are logged and mailed, and the loop goes on;
 * an error outside it ends the thread after the same reporting.
 */
package de.jalvivan.q.usage.sender;

import de.jalvivan.q.usage.model.Company;

import java.util.Calendar;
import java.util.Date;

import javax.mail.MessagingException;

import quabedex.base.RessourceAccess;
import quabedex.base.enums.LOGLEVEL;
import quabedex.base.misc.MailUtil;
import quabedex.html.server.SurveyServer;

public final class UsageSender extends Thread {

	private Company company;
	private RessourceAccess access;

	private SurveyServer htmlServer;

	/** the address of the usage statistics service (POST ...?action=sendusage) */
	private String targetUrl;

	private long startTime;

	public UsageSender(SurveyServer htmlServer, Company company, RessourceAccess access, String targetUrl) {
		this.htmlServer = htmlServer;
		this.access = access;
		this.company = company;
		this.targetUrl = targetUrl;

		startTime = new Date().getTime();
	}

	private synchronized void sendUsage() {
		company.sendUsage(targetUrl, access);
	}

	@Override
	public final void run() {
		try {
			access.logMessage(LOGLEVEL.INFO, "Starting usage sender. " + startTime);

			int day = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);

			// Checked only after each sleep ends, so the thread may keep running up to an hour
			// after the server stops accepting.
			while (htmlServer.isAccepting()) {
				try {
					// 60 minutes sleep time
					Thread.sleep(3600000L);

					// send usage once whenever the day of year changes
					int currentDay = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
					// Any change counts, including the wrap to day 1 at new year; e.g. if the
					// thread starts on day 100, the first wake on day 101 triggers the send.
					if (currentDay != day) {
						day = currentDay;

						sendUsage();
					}
				} catch (InterruptedException e) {
					// ignore
				} catch (Exception e) {
					access.logMessage(LOGLEVEL.ERROR, "Exception while processing in UsageSender");
					e.printStackTrace();
					try {
						MailUtil.sendMail("software@vendor.example", "Problem auf Acme Survey Server", "Kunde: " + htmlServer.getLicensee() + "<br>" + "Unerwartete Exception beim Versenden von Nutzungsdaten.<br>Siehe Stracktrace.");
					} catch (MessagingException e1) {
						e1.printStackTrace();
					}
				}
			}

			access.logMessage(LOGLEVEL.INFO, "Stopping usage sender. " + startTime);
		} catch (Exception e) {
			access.logMessage(LOGLEVEL.ERROR, "Exception has stopped UsageSender");
			e.printStackTrace();
			try {
				MailUtil.sendMail("software@vendor.example", "Dringendes Problem auf Acme Survey Server", "Kunde: " + htmlServer.getLicensee() + "<br>" + "Unerwartete Exception beendet Service zum Versenden von Nutzungsdaten.<br>Siehe Stracktrace.");
			} catch (MessagingException e1) {
				e1.printStackTrace();
			}
		}
	}
}
