/*
 * Collects the outcome of deleting several cases, sorted into three lists of lfd values plus an
 * overall success flag and message. Each lfd is appended in call order to the list for its
 * outcome.
 */
package quabedex.base.json.model;

import java.util.LinkedList;
import java.util.List;

import quabedex.base.enums.UI_PAGE;

/**
 * Ergebnis einer Sammellöschung: gelöschte, unbekannte und nicht löschbare (z.B. laufende) Fälle.
 */
public class DeleteCasesPage extends Base {
	private static final long serialVersionUID = 6473826000153904915L;

	/**
	 * Set by the caller on its own, independent of what the three lists contain.
	 */
	private boolean success;
	private String msg;
	/**
	 * The lists start empty, so the getters never return null; duplicate lfd values are kept, not
	 * merged.
	 */
	private List<String> deleted = new LinkedList<>();
	private List<String> unknown = new LinkedList<>();
	private List<String> failed = new LinkedList<>();

	public DeleteCasesPage() {
		super(UI_PAGE.deletecases);
	}

	public final boolean getSuccess() {
		return success;
	}

	public final void setSuccess(boolean success) {
		this.success = success;
	}

	public final String getMsg() {
		return msg;
	}

	public final void setMsg(String msg) {
		this.msg = msg;
	}

	public final void addDeleted(String lfd) {
		deleted.add(lfd);
	}

	public final void addUnknown(String lfd) {
		unknown.add(lfd);
	}

	public final List<String> getUnknown() {
		return unknown;
	}

	public final void addFailed(String lfd) {
		failed.add(lfd);
	}

	public final List<String> getFailed() {
		return failed;
	}
}
