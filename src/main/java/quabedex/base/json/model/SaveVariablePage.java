/*
 * Tells the frontend, as page savevariable, whether saving one variable of a case succeeded,
 * together with a message, the variable name and the value.
 */
package quabedex.base.json.model;

import quabedex.base.enums.UI_PAGE;

public class SaveVariablePage extends Base {
	private static final long serialVersionUID = 3360960227930718585L;

	/**
	 * Starts false; the caller sets it to true only after a successful save.
	 */
	private boolean success;
	private String msg;
	private String variable;
	private String value;

	public SaveVariablePage() {
		super(UI_PAGE.savevariable);
	}

	public final boolean getSuccess() {
		return success;
	}

	public final void setSuccess(boolean success) {
		this.success = success;
	}

	public final void setMsg(String msg) {
		this.msg = msg;
	}

	public final void setVariable(String variable) {
		this.variable = variable;
	}

	public final void setValue(String value) {
		this.value = value;
	}
}
