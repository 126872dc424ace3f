/*
 * A persisted translation project holding its native-language entries and the target languages it
 * is translated into. addTargetLanguage and removeTargetLanguage keep both sides of the project
 * link in step. Removing a language also strips that language's translations from every entry's
 * Text before the language itself is dropped. findText does a linear search by key over the loaded
 * entry list.
 */
package de.jalvivan.q.translation.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
public class Project implements Serializable
{
    private static final long serialVersionUID = 7604255413342548789L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private long id;
    
    @Temporal (TemporalType.TIMESTAMP)
    private Date modified;
    
    private String name;

    /**
     * Entries cascade every operation from the project; the owning side is NativeText.project, so
     * each entry needs setProject to be stored under this project.
     */
    @OneToMany (fetch = FetchType.LAZY, cascade = CascadeType.ALL, mappedBy = "project")
	private List<NativeText> textlist;

	/**
	 * orphanRemoval deletes a TargetLanguage row once it leaves this list, which is how
	 * removeTargetLanguage deletes it.
	 */
	@OneToMany (fetch = FetchType.LAZY, cascade = CascadeType.ALL, mappedBy = "project", orphanRemoval = true)
	private List<TargetLanguage> targetLanguages = new ArrayList<TargetLanguage>();

    /**
     * May be null, in which case getNativeLanguage reports LANGUAGE.other.
     */
    private LANGUAGE nativeLanguage;
	
    public Project()
    {
    	this("");
	}
    
    public Project(String name)
    {
    	textlist = new ArrayList<NativeText>();
		this.name = name;
	}

    public final String getName()
    {
		return name;
	}
    
    /**
     * Returns the first entry whose key equals the argument, or null when no entry matches.
     */
    public final NativeText findText(String key)
    {
    	for (NativeText text : textlist)
    		if (text.getKey().equals(key))
    			return text;
    	
    	return null;
    }
    
	public final List<NativeText> getTextlist()
	{
		return textlist;
	}
	
	
	@Override
	public boolean equals(Object obj)
	{
		if (! (obj instanceof Project))
			return false;
		Project castObj = (Project) obj;
		// Projects are equal by name alone.
		return name.equals(castObj.name);
	}
	

	public final void addTargetLanguage(TargetLanguage target)
	{
		// contains relies on TargetLanguage.equals, so a second target with the same LANGUAGE is
		// ignored even if it is a different object.
		if (targetLanguages.contains(target))
			return;
		
		targetLanguages.add(target);
		// Sets the owning side so project_id is filled when the target is persisted.
		target.setProject(this);
	}
	
	public final void removeTargetLanguage(LANGUAGE targetLanguage)
	{
		if (targetLanguage == null)
			return;
		
		TargetLanguage match=null;
		// Only the first target with that language is taken; addTargetLanguage keeps at most one
		// per language.
		for (TargetLanguage target : targetLanguages)
			if (target.getLanguage() == targetLanguage)
			{
				match = target;
				break;
			}
				
		if (match == null)
			return;

		match.getAssignedTranslators().clear();
		
		// also delete all translations on the text level now!
		for (NativeText text : textlist)
			text.removeTranslation(targetLanguage);
		
		// Leaving the list triggers orphan removal of the TargetLanguage row at flush.
		targetLanguages.remove(match);
	}
	
	public final List<TargetLanguage> getTargetLanguages()
	{
		return targetLanguages;
	}
	
	public final Date getModified()
	{
		return modified;
	}
	
	public final void setModified(Date modified)
	{
		this.modified=modified;
	}

	public final LANGUAGE getNativeLanguage()
	{
		if (nativeLanguage == null)
			return LANGUAGE.other;
		else
			return nativeLanguage;
	}
	
	public final void setNativeLanguage(LANGUAGE nativeLanguage)
	{
		this.nativeLanguage=nativeLanguage;
	}
}
