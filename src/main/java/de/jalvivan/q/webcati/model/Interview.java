/*
 * Snapshot of a running questionnaire view for the browser: path as id, name as survey, current
 * page name, input and output traces as strings, and a case number parsed from the view id.
 */
package de.jalvivan.q.webcati.model;

import java.io.Serializable;

import quabedex.html.qview.QuestionnaireView;

/**
 * Interview model
 */
public class Interview implements Serializable
	{
	private static final long serialVersionUID = 6696220786717587355L;
	private String id;
	private long casenumber;
	private String survey;
	private String currentQuestion;
	private String startDate;
	private String lastActionDate;
	
	// ----------------------------------------------------------------------------------------------------------------
	// Konstruktor fuer Datensatz zum Browser
	// ----------------------------------------------------------------------------------------------------------------
	/**
	 * Interview Konstruktor
	 */
	public Interview(QuestionnaireView qview)
		{
		this.id = qview.getPath();
		this.survey = qview.getName();
		this.currentQuestion = qview.getPageNameValue();
		this.startDate = qview.getInputTrace().toString();
		this.lastActionDate = qview.getOutputTrace().toString();
		try
			{
			// A non-numeric view id such as "abc" gives case number -1 instead of an exception, so
			// the constructor always completes.
			this.casenumber = Long.parseLong(qview.getId());
			}
		catch (NumberFormatException ignore)
			{
			this.casenumber = -1;
			}
		
		}
	}
