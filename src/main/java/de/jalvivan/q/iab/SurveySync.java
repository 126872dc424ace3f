package de.jalvivan.q.iab;

/**
 * Basis eines Synchronisations-Threads: SyncTask führt zu den geplanten Zeiten
 * Export, Sicherung und Import aus, MailAuthenticator meldet sich mit den
 * Mail-Zugangsdaten (contactName/mailPassword) am SMTP-Server an.
 */
public abstract class SurveySync extends Thread
{
    protected String contactName, mailFrom, mailPassword;

    /** schreibt die Daten für die Gegenseite */
    protected abstract void exportData();

    /** sichert den Stand vor dem Import */
    protected abstract void backup();

    /** übernimmt die Daten der Gegenseite */
    protected abstract void importData();
}
