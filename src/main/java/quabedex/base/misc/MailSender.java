package quabedex.base.misc;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Versendet Mails des Servers (Sync-Hinweise, Erinnerungen).
 */
public final class MailSender {

	private MailSender() {
	}

	/**
	 * Sends a plain text mail through the SMTP account of the server ({@link MailUtil#configure})
	 * 
	 * @param subject
	 *            subject
	 * @param text
	 *            text message
	 * @param to
	 *            address
	 * @throws MessagingException
	 *             if the mail could not be sent
	 */
	public static void sendMail(String subject, String text, String to) throws MessagingException {
		send(MailUtil.createSession(), subject, text, "text/plain; charset=UTF-8", to);
	}

	/**
	 * Sends an HTML mail through the given session
	 * 
	 * @param session
	 *            mail session, its property <code>mail.smtp.from</code> is the from address
	 * @param subject
	 *            subject
	 * @param html
	 *            HTML content
	 * @param to
	 *            address
	 * @throws MessagingException
	 *             if the mail could not be sent
	 */
	public static void sendMail(Session session, String subject, String html, String to) throws MessagingException {
		send(session, subject, html, "text/html; charset=UTF-8", to);
	}

	private static void send(Session session, String subject, String content, String type, String to)
			throws MessagingException {
		MimeMessage message = new MimeMessage(session);
		String from = session.getProperty("mail.smtp.from");
		if (from != null)
			message.setFrom(new InternetAddress(from));
		message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
		message.setSubject(subject, "UTF-8");
		message.setContent(content, type);
		Transport.send(message);
	}
}
