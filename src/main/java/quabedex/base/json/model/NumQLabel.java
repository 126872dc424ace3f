/*
 * Describes one entry of a numeric question: its text lines, an input name, size and value, a
 * no-answer value, and flags for abstention, errors, an open text field with its own rows and
 * columns, and a split-column marker. The constructors and the factory set the kind of entry. A
 * list of strings makes an input entry, a single string makes a text entry, and
 * createSplitColumnLabel makes an otherwise empty marker.
 */
package quabedex.base.json.model;

import java.util.ArrayList;

public class NumQLabel {
	/**
	 * Package-private fields with defaults. m_text stays null for entries made with the
	 * no-argument constructor or the factory.
	 */
	ArrayList<String> m_text = null;
	String m_name = "";
	boolean m_input = false;
	boolean m_isText = false;
	int m_size = 0;
	String m_value = "";
	double m_naVal = 0;

	private int labelcode;
	private boolean hasAbstention;
	private String inpType;
	private boolean hasError;
	private boolean hasOpen;
	private String openText;
	private int labelOpenRows;
	private int labelOpenCols;
	private boolean splitcolumn;

	public NumQLabel() {
	}

	/**
	 * Keeps the given list reference as the text, then sets m_input and clears m_isText.
	 */
	public NumQLabel(ArrayList<String> input, boolean special1, boolean special2) {
		m_text = input;
		m_input = true;
		m_isText = false;
	}

	/**
	 * Wraps the string in a new one-element list so m_text has the same shape as with the list
	 * constructor, then marks the entry as text, not input.
	 */
	public NumQLabel(String input, boolean special1, boolean special2) {
		m_text = new ArrayList<>();
		m_text.add(input);
		m_input = false;
		m_isText = true;
	}

	/**
	 * Only splitcolumn is set. Every other field keeps its default, for example m_text null,
	 * m_size 0 and m_value empty.
	 */
	public static NumQLabel createSplitColumnLabel() {
		NumQLabel label = new NumQLabel();
		label.splitcolumn = true;
		return label;
	}

	public final void setNaVal(double naVal) {
		this.m_naVal = naVal;
	}

	public final void setValue(String value) {
		this.m_value = value;
	}

	public final void setSize(int size) {
		this.m_size = size;
	}

	public final void setName(String name) {
		this.m_name = name;
	}

	public final void setInpType(String inpType) {
		this.inpType = inpType;
	}

	public final void setHasAbstention(boolean hasAbstention) {
		this.hasAbstention = hasAbstention;
	}

	public final void markHasError(boolean hasError) {
		this.hasError = hasError;
	}

	public final void setLabelcode(int labelcode) {
		this.labelcode = labelcode;
	}

	public final void markHasOpen(boolean hasOpen) {
		this.hasOpen = hasOpen;
	}

	public final void setOpenText(String openText) {
		this.openText = openText;
	}

	public final void setLabelOpenRows(int labelOpenRows) {
		this.labelOpenRows = labelOpenRows;
	}

	public final void setLabelOpenCols(int labelOpenCols) {
		this.labelOpenCols = labelOpenCols;
	}
}
