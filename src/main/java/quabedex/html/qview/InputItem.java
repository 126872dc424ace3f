/*
 * Row item for a numbered input field; it splits the text at the first "@input" marker into a
 * label before it and input text after it.
 */
package quabedex.html.qview;

import quabedex.base.NumFormat;

public final class InputItem  extends RowItem {

	private String label;
	private String inputText;
	private int number;
	private boolean open;
	private NumFormat question;

	public InputItem(int number, String text, boolean open, NumFormat question) {
		this.number = number;
		this.open = open;
		this.question = question;
		
		String input = text;
        // Open items get " @open" appended unless the text already contains it in any letter case;
        // toLowerCase means text must not be null.
        if (this.open && !input.toLowerCase().contains("@open"))
            input += " @open";
        
		int p;
		// 6 is the length of "@input"; e.g. "Age @input years" gives label "Age " and input text "
		// years".
		if ((p=input.indexOf("@input"))>=0) {
			label = input.substring(0, p);
			inputText = input.substring(p+6);
		}
		else {
			label = input;
			inputText = "";
		}
	}

	@Override
	public final boolean isText() {
		return false;
	}

	@Override
	public final boolean isBreak() {
		return false;
	}

	public final boolean hasLabel() {
		if (label.length()>0)
			return true;
		return false;
	}

	public final boolean hasInputText() {
		if (inputText.length()>0)
			return true;
		return false;
	}

	public final int getNumber() {
		return number;
	}

	public final String getLabel() {
		return label;
	}

	public final String getInputText() {
		return inputText;
	}

	public final boolean isOpen() {
		return open;
	}

	public final NumFormat getQuestion() {
		return question;
	}
}
