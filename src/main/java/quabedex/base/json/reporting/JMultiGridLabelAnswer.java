/*
 * Holds the values picked for one grid item in one label group, plus its open text.
 */
package quabedex.base.json.reporting;

import java.util.LinkedList;
import java.util.List;

/**
 * values chosen for one item in one label group of a multi grid
 */
public final class JMultiGridLabelAnswer extends JAnswer {
	private int itemLabelValue;
	private int labelGroupIndex;
	private String openText;
	/**
	 * The list is final and starts empty; each chosen value is added as a JLabelAnswer through
	 * getItemAnswers.
	 */
	private final List<JLabelAnswer> itemAnswers = new LinkedList<JLabelAnswer>();

	public final void setItemLabelValue(int itemLabelValue) {
		this.itemLabelValue = itemLabelValue;
	}

	public final void setLabelGroupIndex(int labelGroupIndex) {
		this.labelGroupIndex = labelGroupIndex;
	}

	public final void setOpenText(String openText) {
		this.openText = openText;
	}

	public final List<JLabelAnswer> getItemAnswers() {
		return itemAnswers;
	}
}
