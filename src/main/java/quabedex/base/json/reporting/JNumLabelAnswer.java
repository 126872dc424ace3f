package quabedex.base.json.reporting;

/**
 * number entered for one value label of a numeric list
 */
public final class JNumLabelAnswer extends JAnswer {
	private int labelValue;
	private double numValue;
	private String openText;

	public final void setLabelValue(int labelValue) {
		this.labelValue = labelValue;
	}

	public final void setNumValue(double numValue) {
		this.numValue = numValue;
	}

	public final void setOpenText(String openText) {
		this.openText = openText;
	}
}
