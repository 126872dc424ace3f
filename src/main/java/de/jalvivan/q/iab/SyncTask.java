/*
 * Runs one sync cycle each time the timer fires. It exports data only when built as a full sync,
 * then always backs up and imports, in that order.
 */
package de.jalvivan.q.iab;

import java.util.TimerTask;

final class SyncTask extends TimerTask
{
    private SurveySync owner;

    private final boolean fullSync;

    SyncTask(final SurveySync sync, final boolean full)
    {
        owner = sync;
        fullSync = full;
    }

    @Override
    public final void run()
    {
        if (fullSync) owner.exportData();
        owner.backup();
        owner.importData();
    }
}
