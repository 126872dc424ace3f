package de.jalvivan.q.webcati.enums;

/**
 * Each constant maps to a fixed script variable name; only user is flagged for export.
 */
public enum CATIHEADER
	{
	/*
	 * CATI Variablen, feste Liste
	 */
	study("cati.study", false), 
	/**
	 * Leading underscore because case is a reserved word in Java.
	 */
	_case("cati.case", false), 
	cserv("cati.server.url", false), 
	customer("cati.customer", false), 
	terminal("cati.terminal", false), 
	user("cati.user", true),
	userid("cati.userid", false),
	;
	
	/** Script Variablen Name */
	private final String scriptname;
	/** Flag ob die Variable für Export gedacht ist */
	private final boolean export;

	/**
	 * Konstruktor
	 */
	private CATIHEADER(String scriptname, boolean export)
		{
		this.scriptname = scriptname;
		this.export = export;
		}
	
	/**
	 * CATI Variable aus Script-Name finden
	 */
	public static CATIHEADER fromScriptName(String scriptName)
		{
		for (CATIHEADER header : CATIHEADER.values())
			{
			// Matches the script name, not the constant name; scriptName must not be null.
			if (scriptName.equals(header.scriptname))
				{
				return header;
				}
			}
		// No match gives null, not an exception.
		return null;
		}
	
	/**
	 * fuer Export Getter
	 * @return returns export
	 */
	public final boolean isExport()
		{
		return this.export;
		}


	}
