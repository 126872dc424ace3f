/*
 * Builds the password prompt model from a survey script compiler, a start result and the request's
 * data entities. The message and button texts come from the compiler. The incoming parameters are
 * kept so they can be passed on.
 */
package quabedex.base.json.model;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import quabedex.base.DataEntity;
import quabedex.base.DataEntityMap;
import quabedex.base.SurveyScriptCompiler;
import quabedex.base.enums.SURVEYSTARTRESULT;

public class PasswordForm implements Serializable {
	private static final long serialVersionUID = 1844381670617796454L;

	private String error;

	private String message;
	private String button;
	private boolean isStartSurvey;
	private Map<String, String> urlParams = new LinkedHashMap<>();

	public PasswordForm(SurveyScriptCompiler compiler,
			SURVEYSTARTRESULT badpassword, DataEntityMap dem) {
		// error is filled only for SURVEYSTARTRESULT.badpassword; for any other result it stays
		// null.
		if (badpassword == SURVEYSTARTRESULT.badpassword) {
			error = compiler.getInvalidSingleMessage().toString();
		}

		message = compiler.getPrintPdfMessage().toString();
		button = compiler.getEnterPasswordButton().toString();

		// Null entries are skipped. The pair action=startsurvey only sets isStartSurvey and is not
		// copied. Every other pair goes into urlParams, and a repeated key overwrites the earlier
		// value while keeping its first position.
		for (DataEntity de : dem.allEntries()) {
			if (de == null) {
				continue;
			}
			String key = de.getKey();
			String value = de.getValue();
			if (key.equals("action") && value.equals("startsurvey")) {
				isStartSurvey = true;
			} else {
				urlParams.put(key, value);
			}
		}
	}
}
