/*
 * Serializable holder for survey, question name, case id and server address, with no methods.
 */
package de.jalvivan.q.webcati.model;

import java.io.Serializable;

/**
 * Navigation Event Model
 */
public class NavigationEvent implements Serializable
	{
	private static final long serialVersionUID = 1122325242905845163L;
	private String survey;
	private String qname;
	private String caseid;
	private String serverAddress;

	}
