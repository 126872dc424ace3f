package de.jalvivan.q.panel;

import java.util.TimerTask;

/**
 * Geplanter Lauf der FBK-Synchronisation: der ausgehende Lauf exportiert die
 * Daten und verschickt die E-Mail-Erinnerungen, jeder Lauf übernimmt die
 * eingegangenen Dateien.
 */
final class SyncTask extends TimerTask
{
    private PanelSync owner;

    private final boolean outgoing;

    SyncTask(final PanelSync sync, final boolean outgoing)
    {
        owner = sync;
        this.outgoing = outgoing;
    }

    @Override
    public final void run()
    {
        if (outgoing)
        {
            owner.exportOutgoing();
            owner.sendReminders();
        }
        owner.importIncoming();
    }
}
