package de.jalvivan.q.webcati;

import de.jalvivan.q.webcati.model.Quota;

import java.util.LinkedList;
import java.util.List;

import quabedex.base.json.model.http.RequestFrame;

/**
 * Request frame carrying the quotas to change.
 */
class ChangeQuotaRequestFrame extends RequestFrame {

	private static final long serialVersionUID = -679001827301916577L;
	/**
	 * Starts as an empty list, not null.
	 */
	private List<Quota> data = new LinkedList<Quota>();

	public ChangeQuotaRequestFrame() {
	}

	/**
	 * Quotas to modify.
	 * 
	 * @return the quota list
	 */
	public final List<Quota> getData() {
		return data;
	}

}
