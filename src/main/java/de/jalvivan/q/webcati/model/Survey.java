/*
 * Serializable survey entry created from its name; title, active flag and CATI settings are filled
 * in afterwards through setters, and the class itself offers no getters.
 */
package de.jalvivan.q.webcati.model;

import java.io.Serializable;

import quabedex.base.json.model.CatiSettings;

/**
 * Survey model
 */
public class Survey implements Serializable
	{
	private static final long serialVersionUID = -3903855120254513681L;
	private String name;
	private String title;
	private boolean active;
	
	private CatiSettings catiStudy;
	
	public Survey(String name)
		{
		this.name = name;
		}

	/**
	 * Setter
	 * @param catiStudy sets the catiStudy
	 */
	public final void setCatiStudy(CatiSettings catiStudy)
		{
		this.catiStudy = catiStudy;
		}

	/**
	 * Setter
	 */
	public final void setTitle(String titel)
		{
		this.title = titel;
		}

	/**
	 * Setter
	 */
	public final void setActive(boolean active)
		{
		this.active = active;
		}
	}
