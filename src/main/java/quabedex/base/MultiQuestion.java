package quabedex.base;

/**
 * multiple-choice question: every chosen value label is stored in an array variable
 * named after the question
 */
public final class MultiQuestion extends QuestionBase {
	/** the chosen values, in the order they were chosen */
	private final QArray answer;
	/** maximum number of labels shown, 0 or less for all */
	private final int maxLabels;
	/** number of labels that must be chosen */
	private final int minAnswers;

	MultiQuestion(QuestionSource src) {
		super(src);
		maxLabels = src.getExportLimit();
		minAnswers = compiler.getMinNumAnswers();
		int size = labels == null ? 0 : labels.getValueLabels().size();
		answer = new QArray(getName(), size, compiler, true);
		answer.text = getTextValue(); // the answer array's var.inc entry carries the question's texts
		answer.title = getTitleValue();
		compiler.addVariable(answer, true);
		processor = compiler.getLogger().createCondition(this, src.getScreenType(), compiler);
	}

	/** the answer array is the question's data column */
	@Override
	public void collectQuestions(java.util.List<Question> l) {
		l.add(answer);
		super.collectQuestions(l);
	}

	/**
	 * adds a chosen value unless it was already chosen
	 */
	public final void addValue(NumericValue value) {
		if (!answer.contains(value))
			answer.setFirstEmpty(value);
	}

	public final void clearValues() {
		answer.resetToDefault();
	}

	public final boolean containsValue(NumericValue value) {
		return answer.contains(value);
	}

	/**
	 * message shown when an exclusive label is chosen together with others
	 */
	public final String getExclusiveErrorText() {
		return compiler.getInvalidSingleMessage().toString();
	}

	public final int getMinAnswers() {
		return minAnswers;
	}

	/**
	 * at most every value label can be chosen
	 */
	public final int getMaxAnswers() {
		return answer.size();
	}

	public final int getMaxLabels() {
		return maxLabels;
	}
}
