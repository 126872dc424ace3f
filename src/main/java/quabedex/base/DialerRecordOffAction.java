package quabedex.base;

import de.jalvivan.q.webcati.CatiRequests;

/**
 * dialerrecordoff(): asks the CATI dialer of the current call: stops the recording
 */
final class DialerRecordOffAction implements Action {

	private SurveyScriptCompiler interview;

	@Override
	public final void execute(SurveyScriptCompiler context) {
		interview = context;
		if (!context.isCatiAllowed())
			context.getLogger().reportDebugWarning("dialerrecordoff: the survey does not run under CATI");
	}

	@Override
	public final void run() {
		if (interview != null && interview.isCatiSet())
			CatiRequests.recordOff(interview);
	}
}
