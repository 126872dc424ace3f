package quabedex.base;

import de.jalvivan.q.webcati.CatiRequests;

/**
 * dialerrecordon("name"): asks the CATI dialer of the current call: starts recording the call to a file
 */
final class DialerRecordOnAction implements Action {

	private String fileName;
	private SurveyScriptCompiler interview;

	DialerRecordOnAction(String fileName) {
		this.fileName = fileName;
	}

	@Override
	public final void execute(SurveyScriptCompiler context) {
		interview = context;
		if (!context.isCatiAllowed())
			context.getLogger().reportDebugWarning("dialerrecordon: the survey does not run under CATI");
	}

	@Override
	public final void run() {
		if (interview != null && interview.isCatiSet())
			CatiRequests.recordOn(interview, fileName);
	}
}
