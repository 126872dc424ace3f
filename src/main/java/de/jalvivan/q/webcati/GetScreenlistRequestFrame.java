/*
 * Request frame for listing the screens of a case, with visited and tagged flags.
 */
package de.jalvivan.q.webcati;

import quabedex.base.json.model.http.RequestFrame;

/**
 * Request frame for fetching the screen list of a case.
 * 
 */
public class GetScreenlistRequestFrame extends RequestFrame {

	private static final long serialVersionUID = 6787454999655441434L;

	private String caseid;
	/**
	 * Both flags start as false rather than null, so a request that never assigns them still gets
	 * non-null values from the getters.
	 */
	private Boolean visited = false;
	private Boolean tagged = false;
	
	public GetScreenlistRequestFrame() {
	}

	public final String getCaseid() {
		return caseid;
	}
	public final Boolean getVisited() {
		return visited;
	}
	
	public final Boolean getTagged() {
		return tagged;
	}
	
}
