package quabedex.base.json.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Last access of the surveys per user: survey -> (user id -> milliseconds).
 * Stored as <code>&lt;baseDir&gt;/surveyaccess.json</code>.
 */
public class SurveyOrder extends HashMap<String, Map<String, Long>> {
	private static final long serialVersionUID = -3325946474386130470L;

	public SurveyOrder() {
		super();
	}
}
