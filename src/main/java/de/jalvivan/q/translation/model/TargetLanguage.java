/*
 * A persisted target language of a project, with the names of translators assigned to it and a
 * modification time stamped at construction. Project owns these through its targetLanguages list
 * and sets the back-reference when one is added. Equality by language lets the project hold one
 * per language.
 */
package de.jalvivan.q.translation.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
public class TargetLanguage implements Serializable
{
	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private long id;
	
	@Temporal(TemporalType.TIMESTAMP)
	private Date modified;

	private LANGUAGE language;

	/**
	 * Owning side of Project.targetLanguages, with no cascades; project_id is required, so
	 * setProject, called by Project.addTargetLanguage, must run before persisting.
	 */
	@ManyToOne
	@JoinColumn(name = "project_id", nullable = false)
	protected Project project;

	/**
	 * Stored as plain strings in a separate collection table; Project.removeTargetLanguage clears
	 * it in place through the getter.
	 */
	@ElementCollection
	private List<String> assignedTranslators = new ArrayList<String>();
	
	public TargetLanguage()
	{
		this(LANGUAGE.other);
	}
	
	public TargetLanguage(LANGUAGE language)
	{
		this.language = language;
		// Stamped at creation, also for the no-arg constructor; setModified replaces it.
		this.modified = new Date();
	}
	
	public final LANGUAGE getLanguage()
	{
		return language;
	}

	public final List<String> getAssignedTranslators()
	{
		return assignedTranslators;
	}
	
	public final void setAssignedTranslators(List<String> assignedTranslators)
	{
		// Stores the given list reference itself, so later changes to that list show here.
		this.assignedTranslators = assignedTranslators;
	}
	
	public final void setProject(Project project)
	{
		this.project = project;
	}

	public final Date getModified()
	{
		return modified;
	}
	
	public final void setModified(Date modified)
	{
		this.modified = modified;
	}
	
	
	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof TargetLanguage))
			return false;
		TargetLanguage castObj = (TargetLanguage) obj;
		// Two targets with the same language are equal whatever their project or translators.
		return language == castObj.language;
	}
	

}
