/*
 * Holds one characteristic option of a decision-lab feature: its label value, text and
 * stored-answer position.
 */
package quabedex.html.qview.graphical;

class DLCharacteristic {
	
	private int labelValue;
	private String labelText;
	private int position;
	
	public DLCharacteristic(int labelValue, String labelText, int position) {
		this.labelValue = labelValue;
		this.labelText = labelText;
		this.position = position;
	}	
	
	
}
