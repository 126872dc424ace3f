package quabedex.base;

/**
 * name of a question element
 *
 */
final class ElementNameSource extends ActionBase {
	/**
	 * the question
	 */
	private QuestionElement question;

	/**
	 * constructor
	 * 
	 * @param toUse
	 */
	ElementNameSource(final QuestionElement toUse) {
		this.question = toUse;
	}

	/**
	 * get name
	 */
	@Override
	public final String getName() {
		if (question == null) {
			return "";
		}
		return question.getDisplayName();
	}
}
