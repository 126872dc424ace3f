/*
 * Request frame holding the list of respids whose cases are to be deleted; the list stays null
 * until assigned.
 */
package de.jalvivan.q.webcati;

import java.util.List;

import quabedex.base.json.model.http.RequestFrame;

public class DeleteCasesByRespidRequestFrame extends RequestFrame {

	private static final long serialVersionUID = -7028346818537847254L;
	private List<String> respids;
	
	public DeleteCasesByRespidRequestFrame() {
	}

	public final List<String> getRespids() {
		return respids;
	}
	
}
