/*
 * A persisted piece of text in one language that keeps its three previous versions and, for a
 * source text, its translations as further Text rows. setText normalizes whitespace and rotates
 * the history only when the content actually changes, and that is also the only path that
 * refreshes the modification time. addTranslation, removeTranslation and findTranslation each
 * select a translation by language and act on the first one found.
 */
package de.jalvivan.q.translation.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.Lob;
import javax.persistence.OneToMany;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
public class Text implements Serializable
{
	private static final long serialVersionUID = -8414602151921739398L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private long id;

	/**
	 * time of last modification
	 */
	@Temporal(TemporalType.TIMESTAMP)
	private Date modified;

	private LANGUAGE language;

	@Lob
	private String text;

	/**
	 * History slots, newest first; all start empty and are shifted by setText.
	 */
	@Lob
	private String latest1, latest2, latest3;

	private ORIGIN origin;

	/**
	 * Translations are owned through the TRANSLATIONS join table: every operation cascades, and a
	 * Text removed from this list is deleted.
	 */
	@OneToMany(cascade = CascadeType.ALL, orphanRemoval=true)
	@JoinTable(name = "TRANSLATIONS", joinColumns = { @JoinColumn(name = "TEXTA", referencedColumnName = "Id") }, inverseJoinColumns =
	{ @JoinColumn(name = "TEXTB", referencedColumnName = "Id") })
	private List<Text> translations = new ArrayList<Text>();

	public Text()
	{
		this("", LANGUAGE.other, null);
	}
	
	public Text(String text, LANGUAGE language)
	{
		this(text, language, null);
	}
	
	public Text(String text, LANGUAGE language, ORIGIN origin)
	{
		this.language = language;
		// Runs while this.text is null, so it shifts nulls into the history; the following lines
		// then reset all three slots to empty strings. A null argument leaves text null.
		setText(text);

		latest1 = "";
		latest2 = "";
		latest3 = "";

		this.origin = origin;
	}

	public final String getText()
	{
		return text;
	}

	public final void setText(String text)
	{
		if (text==null)
			return;
		
		// collapse runs of whitespace
		String ct = text.replaceAll("\\s\\s+", " ").trim();

		// unchanged text keeps its history
		if ((this.text) != null && this.text.equals(ct))
			return;

		// shift the history of previous texts
		latest3 = latest2;
		// Example: with text "v3" and history "v2", "v1", "v0", setting "v4" leaves history "v3",
		// "v2", "v1" and drops "v0".
		latest2 = latest1;
		latest1 = this.text;
		this.text = ct;

		// The early returns leave the timestamp untouched, so it changes only with real content
		// changes.
		this.modified = new Date();
	}

	public final void setModified(Date modified)
	{
		this.modified = modified;
	}

	public final LANGUAGE getLanguage()
	{
		return language;
	}

	public final void setLanguage(LANGUAGE language)
	{
		this.language = language;
	}

	public final void addTranslation(Text text)
	{
		// Looks up by the incoming language, so a second translation in an existing language
		// updates that row instead of adding one.
		Text existingT = findTranslation(text.language);
		if (existingT == null)
		{
			translations.add(text);
		} else
		{
			// The existing Text keeps its identity and history, and the passed Text is not added;
			// its own translations are ignored.
			existingT.setText(text.text);
			existingT.origin = text.origin;
		}
	}

	public final void removeTranslation(LANGUAGE target)
	{
		if (target==null)
			return;
		
		Text translation = findTranslation(target);
		if (translation == null)
			return;
		
		translations.remove(translation);
	}

	public final Text findTranslation(LANGUAGE target)
	{
		for (Text trn : translations)
			if (trn.language == target)
				return trn;
		return null;
	}

	public final void setTranslations(List<Text> translations)
	{
		// Replaces the list reference, so later adds and removes act on the passed list.
		this.translations = translations;
	}

	public final ORIGIN getOrigin()
	{
		return origin;
	}

	public final void setOrigin(ORIGIN origin)
	{
		this.origin = origin;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof Text))
			return false;
		Text castObj = (Text) obj;
		// Equality rests on normalized content alone, ignoring language, origin and history.
		return this.text.equals(castObj.text);
	}
}
