package quabedex.html.server;

import java.util.Date;

import quabedex.base.enums.LOGLEVEL;

/**
 * a class that regularly checks on timeouts
 * to make this thread ended properly, supply it with a reference to the server
 * object, which will be asked for clearance to keep on running or finish on next
 * wake up
 */
public final class TimeoutThread extends Thread
{
	private SurveyServer server;
	private int intervalSeconds;
	private long startTime;
	
	public TimeoutThread(SurveyServer server, int intervalSeconds)
	{
		super();
		this.server = server;
		this.intervalSeconds = intervalSeconds;
		this.startTime = new Date().getTime();
	}

	@Override
	public final void run()
	{
		server.getFileRessources().logMessage(LOGLEVEL.INFO, "Starting timeout interval. " + startTime);
		// The flag is only checked on waking, so stopping can lag by up to one interval.
		while(server.isAccepting())
		{
			try {
				// An interrupt skips this round's timeout check and goes straight back to the loop
				// condition.
				sleep(intervalSeconds*1000);
				server.stopTimedOutCases();
			} catch (InterruptedException e) {
			}
		}
		server.getFileRessources().logMessage(LOGLEVEL.INFO, "Stopping timeout interval. " + startTime);
	}
}
