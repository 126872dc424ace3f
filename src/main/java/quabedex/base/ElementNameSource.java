package quabedex.base;

/**
 * name of a question element
 *
 */
final class ElementNameSource extends ActionBase {
	/**
	 * the question
	 */
	private AbstractQuestion question;

	/**
	 * constructor
	 * 
	 * @param toUse
	 */
	ElementNameSource(final AbstractQuestion toUse) {
		this.question = toUse;
	}

	/**
	 * get name
	 */
	@Override
	public final String getName() {
		// Without a question the name is the empty string, never null.
		if (question == null) {
			return "";
		}
		return question.getName();
	}
}
