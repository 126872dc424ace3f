package quabedex.base;

import java.text.DecimalFormat;

import quabedex.base.tokenizer.Token;

/********************************************************************************
 * Metadata for commands logged during an interview.
 *
 */
public final class ScriptCommand2 {

	/** The question name. */
	private String qname;

	/** The question label. */
	private String qlabel;

	/** The time stamp. */
	private DateTime time;

	/** The type code. */
	private int type;

	/** The repeat value. */
	private int repeat;

	/** The note. */
	private String note;

	/** The commented flag. */
	private boolean commented;

	/********************************************************************
	 * Create a new ScriptCommand from the data provided.
	 *
	 * @param qname   question name
	 * @param qlabel  the question label
	 * @param type    the type code
	 * @param repeat  the repeat value
	 * @param note    the note
	 */
	public ScriptCommand2(String qname, String qlabel, int type, int repeat, String note) {
		this.qname = qname;
		this.qlabel = qlabel;
		this.type = type;
		this.repeat = repeat;
		this.note = note;
		
		// A null note is stored as "noq", so toString always writes a note field.
		if (this.note == null)
			this.note = "noq";

		time = new DateTime();
	}

	/********************************************************************
	 * Loads a command from a string (from script file)
	 *
	 * @param cmdStr the cmd str
	 */
	public ScriptCommand2(String cmdStr) {
		// A leading "//" marks the command as commented. It is removed before tokenizing and added
		// back by toString.
		if (cmdStr.startsWith("//")) {
			commented = true;
			cmdStr = cmdStr.substring(2).trim();
		}

		Token cmdSource[] = Token.tokenize(cmdStr, ' ');

		// Lines with fewer than five tokens leave all fields unset.
		if (cmdSource.length > 4) {
			// A five-token line is prefixed with "(invalid) " and tokenized again, so every field
			// moves one place to the right.
			if (cmdSource.length == 5) {
				String val = "(invalid) " + cmdStr;
				cmdSource = Token.tokenize(val, ' ');
			}
			qname = cmdSource[0].getText();
			qlabel = cmdSource[1].getText();
			time = new DateTime(cmdSource[2].getText());
			String st = cmdSource[3].getText();
			// An unknown status leaves type 0, which toString writes as an empty status.
			if (st.equals("start"))
				type = 1;
			else if (st.equals("cancel"))
				type = 2;
			else if (st.equals("resume"))
				type = 3;
			else if (st.equals("finish"))
				type = 4;
			else if (st.equals("upload"))
				type = 5;

			repeat = AesDecryptAction.parseIntSafe(cmdSource[4].getText());

			if (cmdSource.length > 5) {
				note = cmdSource[5].getText();

			} else
				note = "";

		}
	}

	/********************************************************************
	 * Returns a cmd string for saving to a script file.
	 *
	 * @return the string
	 */
	@Override
	public String toString() {
		String status = "";

		if (type == 1)
			status = "start";
		else if (type == 2)
			status = "cancel";
		else if (type == 3)
			status = "resume";
		else if (type == 4)
			status = "finish";
		else if (type == 5)
			status = "upload";

		// The "0" pattern writes the repeat as a plain integer, with no grouping or decimals.
		DecimalFormat formatter = new DecimalFormat("0");
		String repString = formatter.format(repeat);

		// Writes the space-separated fields in the order the string constructor reads them:
		// optional "//", name, label, time, status, repeat, note.
		return String.format("%s%s %s %s %s %s %s", (commented ? "//" : ""), qname, qlabel, time.toString(), status,
				repString, note);

	}

	public int getType() {
		return type;
	}

	public int getRepeat() {
		return repeat;
	}

	public String getLabel() {
		return qlabel;
	}

	public String getName() {
		return qname;
	}

	public String getNote() {
		return note;
	}

	public DateTime getTime() {
		return time;
	}

	public boolean isCommented() {
		return commented;
	}

	public void setCommented(boolean commented) {
		this.commented = commented;
	}
}
