package de.jalvivan.q.webcati;

import java.util.LinkedList;
import java.util.List;

import quabedex.html.qview.QuestionnaireView;

/**
 * BUFFER FOR A SPECIFIC CATI PAGE AND ITS ENTRIES
 */
final class CatiPageState
{
	/**
	 * Holds one CATI page view together with the entries collected for it.
	 */
	public QuestionnaireView page;
	
	/**
	 * Entries for this page, kept in the order they were added.
	 */
	public List<String> entries = new LinkedList<String>();
	
	public CatiPageState() {}
}
