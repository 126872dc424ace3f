package quabedex.base.json.reporting;

/**
 * text of an open question
 */
public final class JOpenAnswer extends JAnswer {
	private String text;

	public final void setText(String text) {
		this.text = text;
	}
}
