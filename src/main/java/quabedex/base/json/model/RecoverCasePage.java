/*
 * Reports the outcome of recovering a case for the UI_PAGE.recovercase page: a message, a success
 * flag readable through getSuccess, and an lfd value.
 */
package quabedex.base.json.model;

import quabedex.base.enums.UI_PAGE;

public class RecoverCasePage extends Base {
	private static final long serialVersionUID = -3912323304995331435L;

	private String msg;
	/**
	 * Stays false until setSuccess is called.
	 */
	private boolean success;
	private String lfd;

	public RecoverCasePage() {
		super(UI_PAGE.recovercase);
	}

	public final void setMsg(String msg) {
		this.msg = msg;
	}

	public final boolean getSuccess() {
		return success;
	}

	public final void setSuccess(boolean success) {
		this.success = success;
	}

	public final void setLfd(String lfd) {
		this.lfd = lfd;
	}
}
