/*
 * Answers each credential request of the mail library with the contact name and mail password that
 * the owning sync holds at that moment, so changed values are used at the next login.
 */
package de.jalvivan.q.panel;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

/**
 * SMTP-Anmeldung für die E-Mail-Erinnerungen mit den Zugangsdaten der Synchronisation.
 */
final class MailAuthenticator extends Authenticator
{
    private PanelSync owner;

    MailAuthenticator(PanelSync sync)
    {
        owner = sync;
    }

    @Override
    protected final PasswordAuthentication getPasswordAuthentication()
    {
        return new PasswordAuthentication(owner.contactName, owner.mailPassword);
    }
}
