/*
 * Carries the variables of one case for viewing or editing. Because the constructor sets success
 * to true, a caller only has to call markFailed when something went wrong.
 */
package quabedex.base.json.model;

import java.util.LinkedHashMap;
import java.util.Map;

import quabedex.base.enums.UI_PAGE;

/**
 * Variablen eines Falls zum Ansehen bzw. Ändern (Recht editdatasets).
 */
public class EditCasePage extends Base {
	private static final long serialVersionUID = -8439007935040271412L;

	private String survey;
	private String lfd;
	private boolean editable;
	private boolean success;
	private String msg;
	/**
	 * A LinkedHashMap keeps the variables in the order they were added; putting an existing name
	 * again replaces the value but keeps its original position.
	 */
	private Map<String, String> variables = new LinkedHashMap<>();

	public EditCasePage(String survey, String lfd) {
		super(UI_PAGE.editcase);
		this.survey = survey;
		this.lfd = lfd;
		this.success = true;
	}

	public final void setEditable(boolean editable) {
		this.editable = editable;
	}

	public final void setMsg(String msg) {
		this.msg = msg;
	}

	/**
	 * Clears the success flag that the constructor set.
	 */
	public final void markFailed(boolean failed) {
		this.success = false;
	}

	public final void putVariable(String name, String value) {
		variables.put(name, value);
	}
}
