package quabedex.base.json.reporting;

/**
 * value chosen for one item in one label group of a single grid
 */
public final class JSingleGridLabelAnswer extends JAnswer {
	private int labelValue;
	private int itemLabelValue;
	private int labelGroupIndex;
	private String openText;

	public final void setLabelValue(int labelValue) {
		this.labelValue = labelValue;
	}

	public final void setItemLabelValue(int itemLabelValue) {
		this.itemLabelValue = itemLabelValue;
	}

	public final void setLabelGroupIndex(int labelGroupIndex) {
		this.labelGroupIndex = labelGroupIndex;
	}

	public final void setOpenText(String openText) {
		this.openText = openText;
	}
}
