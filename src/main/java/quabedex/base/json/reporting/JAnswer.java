package quabedex.base.json.reporting;

/**
 * answer of one question in the JSON report of a case
 */
public class JAnswer {
	private String questionName;

	public final void setQuestionName(String questionName) {
		this.questionName = questionName;
	}
}
