/*
 * Holds one decision-lab feature as it is handed to DataUtils.toJson by DecisionLab. It keeps the
 * feature's label, its open-feature text, its position among the stored answers, checked and
 * finished flags, the candidate characteristics and the chosen result.
 */
package quabedex.html.qview.graphical;

import java.util.LinkedList;
import java.util.List;

class DLFeature {

	private String qName;
	private int labelValue;
	private int position;
	private String labelText;
	private boolean checked;
	private boolean finished;
	private List<DLCharacteristic> characteristics;
	private DLCharacteristic result;
	private String openFeatureText;
	
	public DLFeature(String qName, int labelValue, String labelText, String openFeatureText, int position) {
		this.qName = qName;
		this.labelValue = labelValue;
		this.labelText = labelText;
		this.openFeatureText = openFeatureText;
		this.position = position;
		// A position of zero or more marks the feature as checked; a negative position leaves it
		// unchecked.
		this.checked = position >= 0;
		this.characteristics = new LinkedList<>();
	}
	
	public final boolean isFinished() { 
		return this.finished; 
	}
	
	public final void finish(boolean moveHelper) { 
		this.finished = true; 
	}
	
	public final void addCharacteristic(DLCharacteristic dlc) {
		this.characteristics.add(dlc);
	}
	
	/**
	 * Called once a result is set, so a finished feature carries only its result and no candidate
	 * list.
	 */
	public final void clearCharacteristics() {
		this.characteristics.clear();
	}
	
	public final void setResult(DLCharacteristic res) {
		this.result = res;
	}
}
