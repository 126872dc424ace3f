/*
 * Describes one question for the JSON report. The label lists start empty and are filled through
 * their getters, since they have no setters.
 */
package quabedex.base.json.reporting;

import java.util.LinkedList;
import java.util.List;

/**
 * question in the JSON report: name, type, texts and value labels
 */
public final class JQuestion {
	private String name;
	private String type;
	private String text;
	private String title;
	private final List<JValueLabel> labels = new LinkedList<JValueLabel>();
	/**
	 * Holds one list of value labels per entry, kept apart from the flat labels list.
	 */
	private final List<List<JValueLabel>> gridLabels = new LinkedList<List<JValueLabel>>();

	public final void setName(String name) {
		this.name = name;
	}

	public final void setType(String type) {
		this.type = type;
	}

	public final void setText(String text) {
		this.text = text;
	}

	public final void setTitle(String title) {
		this.title = title;
	}

	public final List<JValueLabel> getLabels() {
		return labels;
	}

	public final List<List<JValueLabel>> getGridLabels() {
		return gridLabels;
	}
}
