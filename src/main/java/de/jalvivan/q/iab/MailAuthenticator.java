/*
 * Supplies mail login credentials by reading the owning SurveySync's contactName and mailPassword
 * on each request, so later changes to those fields are picked up.
 */
package de.jalvivan.q.iab;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

final class MailAuthenticator extends Authenticator
{
    private SurveySync owner;

    MailAuthenticator(SurveySync sync)
    {
        owner = sync;
    }

    @Override
    protected final PasswordAuthentication getPasswordAuthentication()
    {
        return new PasswordAuthentication(owner.contactName, owner.mailPassword);
    }
}
