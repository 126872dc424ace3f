/*
 * Only survey has a setter, so company, name and password are normally filled by deserializing the
 * request body and stay null when the body leaves them out.
 */
package quabedex.base.json.model.http;

import java.io.Serializable;

/**
 * JSON-Rumpf einer API-Anfrage (WebCATI, Mail-Dispatcher): Umfrage und optional die Zugangsdaten.
 */
public class RequestFrame implements Serializable {
	private static final long serialVersionUID = 3504468405914781526L;

	private String survey;
	private String company;
	private String name;
	private String password;

	public RequestFrame() {
	}

	public String getSurvey() {
		return survey;
	}

	public void setSurvey(String survey) {
		this.survey = survey;
	}

	public String getCompany() {
		return company;
	}

	public String getName() {
		return name;
	}

	public String getPassword() {
		return password;
	}
}
