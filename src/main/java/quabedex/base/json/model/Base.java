package quabedex.base.json.model;

import java.io.Serializable;

import quabedex.base.enums.UI_PAGE;

/**
 * Basis aller JSON-Seiten: page sagt dem JS-Frontend, welche Seite es mit den Daten anzeigt.
 */
public class Base implements Serializable {
	private static final long serialVersionUID = -2402384720356391275L;

	private UI_PAGE page;

	public Base() {
		this(null);
	}

	public Base(UI_PAGE page) {
		this.page = page;
	}
}
