/*
 * A screen that keeps its name and its questions in the order they are added.
 */
package quabedex.base.json.reporting;

import java.util.LinkedList;
import java.util.List;

/**
 * screen with its questions
 */
public final class JScreen {
	private String name;
	/**
	 * The list is final and starts empty; questions are added through getQuestions.
	 */
	private final List<JQuestion> questions = new LinkedList<JQuestion>();

	public final void setName(String name) {
		this.name = name;
	}

	public final List<JQuestion> getQuestions() {
		return questions;
	}
}
