/*
 * Request frame asking for one screen of one case. The constructor takes the study, and caseid and
 * screen are set afterwards through their setters.
 */
package de.jalvivan.q.webcati;

import quabedex.base.json.model.http.RequestFrame;

/**
 * Request frame for fetching a screen of a case.
 * 
 */
public class GetScreenRequestFrame extends RequestFrame {

	private static final long serialVersionUID = 6787454999655441434L;

	private String caseid;
	private String screen;				// screen to get

	public GetScreenRequestFrame(String study) {
		// Passes the study to the inherited setSurvey, so the study is set before caseid or
		// screen.
		setSurvey(study);
	}

	public final String getCaseid() {
		return caseid;
	}
	
	public final void setCaseid(String caseid) {
		this.caseid = caseid;
	}
	
	public final String getScreen() {
		return screen;
	}
	
	public final void setScreen(String screen) {
		this.screen = screen;
	}
}
