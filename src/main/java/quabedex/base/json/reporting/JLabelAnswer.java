package quabedex.base.json.reporting;

/**
 * chosen value label, with the text of its open field
 */
public final class JLabelAnswer extends JAnswer {
	private int labelValue;
	private String openText;

	public final void setLabelValue(int labelValue) {
		this.labelValue = labelValue;
	}

	public final void setOpenText(String openText) {
		this.openText = openText;
	}
}
