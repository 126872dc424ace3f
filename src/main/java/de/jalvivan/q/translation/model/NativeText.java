/*
 * A persisted source-language entry identified by a key, owning one Text (and through it that
 * text's translations) and belonging to one Project. Project walks its list of these entries to
 * look up keys and to drop a target language's translations, and NativeText.removeTranslation
 * forwards that request to the Text. The processed flag lives only in memory.
 */
package de.jalvivan.q.translation.model;

import java.io.Serializable;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.Transient;

import quabedex.base.AesDecryptAction;

@Entity
public class NativeText implements Serializable
{
    private static final long serialVersionUID = 7604255413342548789L;

    /**
     * Database-generated identity; equals ignores it and compares only the key.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private long id;
    
    private String key;
    
    /**
     * Persist, merge and refresh cascade to the owning Project, but removal does not; project_id
     * is required, so setProject must be called before the entry is saved.
     */
    @ManyToOne(cascade = { CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REFRESH })
    @JoinColumn(name = "project_id", nullable = false)
    protected Project project;     
    
    /**
     * The Text row is owned outright: every operation cascades, and the join column cannot change
     * after insert, which is why updateText copies content into the existing Text instead of
     * replacing it.
     */
    @OneToOne(cascade = CascadeType.ALL)
    @JoinColumn(name = "text_id", unique = true, nullable = false, updatable = false)
    private Text text;
    
    private boolean active;
    
    /**
     * Not stored, so every instance loaded from the database starts as false.
     */
    @Transient
    private boolean processed;
    
    public NativeText()
    {
    	// Empty key and a null Text; removeTranslation returns early for the null Text.
    	this("", null);
    }
    
    public NativeText(String key, Text text)
    {
    	this.key=key;
        this.text = text;
    }
    

	public final String getKey()
	{
		return key;
	}

	
	public final void setProject(Project project)
	{
		this.project = project;
	}
	
	public final Text getText()
	{
		return text;
	}
	
	public final void updateText(Text text)
	{
		// Only the string content is taken from the argument, and its language, origin and
		// translations are ignored; Text.setText skips null and shifts history only when the
		// content changed.
		this.text.setText(text.getText());
	}
	
	/**
	 * will remove a corresponding translation from this NativeText for a
	 * certain target language.
	 * <p>
	 * Will do nothing if there is no text or no such translation.
	 * 
	 * @param target
	 */
	public final void removeTranslation(LANGUAGE target)
	{
		if (text == null || target == null)
			return;
		
		text.removeTranslation(target);
	}	
	
	public final boolean hasContent()
	{
		// Lower-casing first lets the command pattern match any letter case, e.g. "@INPUT".
		String content = text.getText().toLowerCase();
		
		content = AesDecryptAction.stripHtml(content);
		
		//Regex to find all Survey-Specific Commands and whitespace
		String regEx = "@insert\\([^\\)]+\\)|@input|@open|@slider_sum|@slider_rest\\([^\\)]+\\)|\\s+";

		//Remove all the Elements
		
		content = content.replaceAll(regEx, "");

		 // Example: "@input  @open" reduces to "" and gives false, while "Name: @input" leaves
		 // "name:" and gives true.
		 return !content.isEmpty();	
	}
	
	
	public final boolean isActive()
	{
		return active;
	}

	public final void setActive(boolean active)
	{
		this.active = active;
	}
	
	public final boolean isProcessed()
	{
		return processed;
	}
	
	public final void markProcessed(boolean b)
	{
		processed = true;
	}
	
	
	@Override
	public boolean equals(Object obj)
	{
		if (! (obj instanceof NativeText))
			return false;
		NativeText castObj = (NativeText) obj;
		// Two entries with the same key are equal even if they belong to different projects or
		// hold different texts.
		return key.equals(castObj.key);
	}
	
}
