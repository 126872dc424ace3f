package quabedex.base;

import de.jalvivan.q.webcati.CatiRequests;

/**
 * dialerplaybackon("name"): asks the CATI dialer of the current call: plays a sound file to the respondent
 */
final class DialerPlaybackOnAction implements Action {

	private String songName;
	private SurveyScriptCompiler interview;

	DialerPlaybackOnAction(String songName) {
		this.songName = songName;
	}

	@Override
	public final void execute(SurveyScriptCompiler context) {
		interview = context;
		if (!context.isCatiAllowed())
			context.getLogger().reportDebugWarning("dialerplaybackon: the survey does not run under CATI");
	}

	@Override
	public final void run() {
		if (interview != null && interview.isCatiSet())
			CatiRequests.playbackOn(interview, songName);
	}
}
