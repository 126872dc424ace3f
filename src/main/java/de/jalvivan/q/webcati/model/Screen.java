/*
 * Serializable pair of a screen name and its text, both set once by the constructor.
 */
package de.jalvivan.q.webcati.model;

import java.io.Serializable;

/**
 * Screen model
 */
public class Screen implements Serializable
	{
	private static final long serialVersionUID = -3903855120254513681L;
	private String name;
	private String text;
	
	public Screen(String name, String text)
		{
		this.name = name;
		this.text = text;
		}
	}
