package quabedex.base;

import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import quabedex.base.misc.DataUtils;

/**
 * Proxy for the javax-mail objects
 * 
 */
public final class MailSender {

    /** output */
    private MessageReporter log;
    /** name */
    private String name;
    /** SMTP-server */
    private String host;
    /** login */
    String username;
    /** from line */
    private String fromAddress;
    /** password */
    String password;

    /**
     * Constructor
     * 
     * @param compiler
     *            für Meldungen
     * @param name
     *            Label
     * @param host
     *            Server
     * @param emailAddress
     *            From-Adresse
     * @param username
     *            Log-In
     * @param password
     *            Kennwort
     */
    public MailSender(final SurveyScriptCompiler compiler, final String name,
        final String host,
        final String emailAddress, final String username,
        final String password) {
        log = compiler.getLogger();
        this.name = name;
        this.host = host;
        this.fromAddress = emailAddress;
        this.username = username;
        this.password = password;
    }

    /** checkconnection */
    public final void checkConnection() {
        // All four settings are required; if any is empty, this is only reported and no connection
        // is tried.
        if (DataUtils.isAnyEmpty(host) || DataUtils.isAnyEmpty(username)
            || DataUtils.isAnyEmpty(fromAddress)
            || DataUtils.isAnyEmpty(password)) {
            log.reportDebugError(String.format("Mailbox %s: Missing parameter(s)",
                name));
        } else {
            // A test connection is made only in debug mode.
            if (log.isDebug()) {
                boolean connected = false;
                try {
                    Session session = createSession();
                    Transport transport = session.getTransport();
                    transport.connect();
                    connected = transport.isConnected();
                    transport.close();
                } catch (Exception e) {
                    // Any failure leaves connected false, which is reported below.
                    e.printStackTrace();
                }
                if (!connected) {
                    log.reportError(String.format("Mailbox %s: Can't connect to specified account",
                        name));
                }
            }
        }
    }

    /**
     * Sends a mail message
     * 
     * @param to
     *            address
     * @param cc
     *            cc: address(es), null or empty for none
     * @param subject
     *            subject
     * @param message
     *            text message
     * @return <code>true</code> if successfull
     */
    public final boolean sendMail(final String to, final String cc,
        final String subject, final String message) {
        Session session = createSession();
        Message mailMessage;
        mailMessage = new MimeMessage(session);
        try {
            mailMessage.setRecipient(Message.RecipientType.TO,
                new InternetAddress(to));
            if (!DataUtils.isAnyEmpty(cc)) {
                mailMessage.setRecipients(Message.RecipientType.CC,
                    InternetAddress.parse(cc));
            }
            // The sender address comes from the session property set in createSession.
            mailMessage.setFrom(new InternetAddress(
                session.getProperty("mail.smtp.from")));
            mailMessage.setSubject(subject);
            // The message body is sent as HTML in UTF-8.
            mailMessage.setContent(message, "text/html; charset=UTF-8");
            Transport.send(mailMessage);
        } catch (MessagingException e) {
            // Addressing and sending errors are turned into false; no MessagingException escapes.
            return false;
        }
        return true;
    }

    /**
     * Creates a JAVA-mail session. The host may name a port
     * (<code>host:port</code>); without one port 465 is used. Port 465 means
     * implicit SSL, other ports plain SMTP with STARTTLS if the server offers it.
     * 
     * @return new session object
     */
    private Session createSession() {
        String server = host;
        int port = 465;
        int colon = host.lastIndexOf(':');
        // Only an all-digit suffix after the last colon counts as a port, and colon > 0 needs a
        // host before it. For example "smtp:587" gives server "smtp", port 587 and STARTTLS.
        if (colon > 0 && host.substring(colon + 1).matches("\\d+")) {
            server = host.substring(0, colon);
            port = Integer.parseInt(host.substring(colon + 1));
        }
        Properties props = new Properties();
        props.put("mail.smtp.host", server);
        props.put("mail.smtp.auth", "true");
        props.put("mail.smtp.port", String.valueOf(port));
        props.put("mail.smtp.from", fromAddress);
        // Only port 465 gets implicit SSL; every other port gets STARTTLS.
        if (port == 465) {
            props.put("mail.smtp.ssl.enable", "true");
        } else {
            props.put("mail.smtp.starttls.enable", "true");
        }
        Authenticator authenticator = new MailAuthenticator(this);
        // Session.getInstance builds a new session on each call, with this sender's own
        // authenticator.
        Session session = Session.getInstance(props, authenticator);
        return session;
    }

}
