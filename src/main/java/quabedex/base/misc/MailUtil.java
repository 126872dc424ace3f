package quabedex.base.misc;

import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;

/**
 * SMTP-Zugang des Servers für Hinweis-Mails (Nutzungsdaten, Sync-Fehler).<br>
 * Die Einstellungen setzt der Server beim Start über {@link #configure}.
 */
public final class MailUtil {

	/** SMTP-Server, null = nicht eingerichtet */
	private static String host;
	/** SMTP-Port */
	private static int port = 465;
	/** implizites SSL (SMTPS) */
	private static boolean ssl = true;
	/** Log-In, leer = ohne Anmeldung */
	private static String user;
	/** Kennwort */
	private static String password;
	/** From-Adresse */
	private static String from;

	private MailUtil() {
	}

	/**
	 * Sets the SMTP account of the server
	 * 
	 * @param smtpHost
	 *            server, null or empty: no mails are sent
	 * @param smtpPort
	 *            port (465 for SMTPS, 25/587 for plain SMTP with STARTTLS if offered)
	 * @param useSsl
	 *            true for implicit SSL
	 * @param login
	 *            log-in, null or empty for no authentication
	 * @param pass
	 *            password
	 * @param fromAddress
	 *            from line
	 */
	public static synchronized void configure(String smtpHost, int smtpPort, boolean useSsl, String login, String pass,
			String fromAddress) {
		host = smtpHost;
		port = smtpPort;
		ssl = useSsl;
		user = login;
		password = pass;
		from = fromAddress;
	}

	/**
	 * Creates a JAVA-mail session for the SMTP account of the server
	 * 
	 * @return new session object, the from address is its property <code>mail.smtp.from</code>
	 * @throws MessagingException
	 *             if no SMTP server is set
	 */
	static synchronized Session createSession() throws MessagingException {
		if (host == null || host.isEmpty())
			throw new MessagingException("No SMTP server configured");
		Properties props = new Properties();
		props.put("mail.smtp.host", host);
		props.put("mail.smtp.port", String.valueOf(port));
		if (from != null)
			props.put("mail.smtp.from", from);
		if (ssl)
			props.put("mail.smtp.ssl.enable", "true");
		else
			props.put("mail.smtp.starttls.enable", "true");
		Authenticator authenticator = null;
		if (user != null && !user.isEmpty()) {
			props.put("mail.smtp.auth", "true");
			final String login = user;
			final String pass = password;
			authenticator = new Authenticator() {
				@Override
				protected PasswordAuthentication getPasswordAuthentication() {
					return new PasswordAuthentication(login, pass);
				}
			};
		}
		return Session.getInstance(props, authenticator);
	}

	/**
	 * Sends an HTML mail through the SMTP account of the server
	 * 
	 * @param to
	 *            address
	 * @param subject
	 *            subject
	 * @param html
	 *            HTML content
	 * @throws MessagingException
	 *             if the mail could not be sent
	 */
	public static void sendMail(String to, String subject, String html) throws MessagingException {
		MailSender.sendMail(createSession(), subject, html, to);
	}
}
