package quabedex.base.json.reporting;

import java.util.Map;

/**
 * value label of a question: value, name and texts per language
 */
public final class JValueLabel {
	private int value;
	private String name;
	private Map<String, String> texts;

	public final void setValue(int value) {
		this.value = value;
	}

	public final void setName(String name) {
		this.name = name;
	}

	public final void setTexts(Map<String, String> texts) {
		this.texts = texts;
	}
}
