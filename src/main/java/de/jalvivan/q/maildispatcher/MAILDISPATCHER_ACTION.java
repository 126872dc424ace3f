package de.jalvivan.q.maildispatcher;

/**
 * List of API Action flags
 * available to the mailer
 * API.
 * 
 * @see MailDispatchHandler
 */
public enum MAILDISPATCHER_ACTION {
	/**
	 * The constants are lowercase because handle lowercases the action parameter before calling
	 * valueOf.
	 */
	getsurveylist,
	getidstates;
}
