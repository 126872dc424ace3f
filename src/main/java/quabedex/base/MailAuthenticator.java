package quabedex.base;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

/**
 * Supplies the login of a {@link MailSender}.
 * 
 */
final class MailAuthenticator extends Authenticator {

    /** target Mailer */
    private MailSender owner;

    /**
     * Constructor
     * 
     * @param mailSender
     *            target Mailer
     */
    MailAuthenticator(final MailSender mailSender) {
        owner = mailSender;
    }

    @Override
    protected final PasswordAuthentication getPasswordAuthentication() {
        // Reads the sender's fields on each call, so later changes to them apply to later
        // connections.
        return new PasswordAuthentication(owner.username, owner.password);
    }

}
