/*
 * Holds a server's URL, company, user name and password as a serializable value; only the URL can
 * be read back, and only the password can change after construction.
 */
package de.jalvivan.q.capi.model;

import java.io.Serializable;

public class ServerSettings implements Serializable {
	private static final long serialVersionUID = -1111089573474728326L;

	private String url;
	private String company;
	private String name;
	/**
	 * Neither constructor sets this, so it stays null until setPassword is called.
	 */
	private String password;
	
	public ServerSettings() {
		// Delegates to the three-argument constructor with fixed defaults.
		this("https://survey-server.example/q1/SurveyServlet", "ACME", "demo");
	}
	
	public ServerSettings(String url, String company, String name) {
		this.url = url;
		this.company = company;
		this.name = name;
	}

	public final String getUrl() {
		return url;
	}
	
	public final void setPassword(String password) {
		this.password = password;
	}
	
}
