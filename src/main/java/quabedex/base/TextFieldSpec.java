package quabedex.base;

/**
 * which text of a question is shown as its primary or secondary display text
 */
public final class TextFieldSpec {
	/**
	 * the question texts that can be displayed
	 */
	public enum FIELD {
		text, title, prehelptext, posthelptext, preinterviewerhelptext, postinterviewerhelptext, htmlpretext, htmlposttext, custom
	}

	private final FIELD field;
	/**
	 * the text shown for FIELD.custom
	 */
	private final BaseText customText;

	TextFieldSpec(FIELD field, BaseText customText) {
		this.field = field;
		this.customText = customText;
	}

	public FIELD getField() {
		return field;
	}

	public BaseText getCustomText() {
		return customText;
	}
}
