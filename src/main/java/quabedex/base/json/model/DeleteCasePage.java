/*
 * Tells the frontend, as page deletecase, whether deleting one case succeeded, together with a
 * message and that case's lfd.
 */
package quabedex.base.json.model;

import quabedex.base.enums.UI_PAGE;

public class DeleteCasePage extends Base {
	private static final long serialVersionUID = -5016437581870963328L;

	private boolean success;
	private String msg;
	private String lfd;

	public DeleteCasePage() {
		super(UI_PAGE.deletecase);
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

	public final void setLfd(String lfd) {
		this.lfd = lfd;
	}
}
