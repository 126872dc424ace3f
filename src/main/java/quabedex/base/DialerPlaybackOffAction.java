package quabedex.base;

import de.jalvivan.q.webcati.CatiRequests;

/**
 * dialerplaybackoff(): asks the CATI dialer of the current call: stops the playback
 */
final class DialerPlaybackOffAction implements Action {

	private SurveyScriptCompiler interview;

	@Override
	public final void execute(SurveyScriptCompiler context) {
		interview = context;
		if (!context.isCatiAllowed())
			context.getLogger().reportDebugWarning("dialerplaybackoff: the survey does not run under CATI");
	}

	@Override
	public final void run() {
		if (interview != null && interview.isCatiSet())
			CatiRequests.playbackOff(interview);
	}
}
