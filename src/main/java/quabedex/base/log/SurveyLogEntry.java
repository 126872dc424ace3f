package quabedex.base.log;

/**
 * One line of a survey's survey.log: <code>time TAB level TAB case TAB screen TAB message</code>.
 */
public class SurveyLogEntry extends LogEntry {
	private static final long serialVersionUID = 6290315283930713411L;

	private String surveyId;
	/** the case (respondent) id */
	private String studyId;
	private String screen;

	public SurveyLogEntry() {
		super();
	}

	public final void setSurveyId(String surveyId) {
		this.surveyId = surveyId;
	}

	public final void setStudyId(String studyId) {
		this.studyId = studyId;
	}

	public final void setScreen(String screen) {
		this.screen = screen;
	}

	@Override
	String formatFields() {
		return clean(studyId) + SEPARATOR + clean(screen) + SEPARATOR;
	}

	private static String clean(String value) {
		return value == null ? "" : value.replaceAll("[\\r\\n\\t]+", " ");
	}

	/**
	 * @return the entry of the line, or null if the line is not a survey log entry
	 */
	public static SurveyLogEntry parse(String surveyId, String line) {
		SurveyLogEntry entry = new SurveyLogEntry();
		String[] fields = parseInto(entry, line, 2);
		if (fields == null) {
			return null;
		}
		entry.surveyId = surveyId;
		entry.studyId = fields[0].isEmpty() ? null : fields[0];
		entry.screen = fields[1].isEmpty() ? null : fields[1];
		return entry;
	}
}
