package de.jalvivan.q.maildispatcher;

import java.util.LinkedList;
import java.util.List;

import quabedex.base.json.model.http.RequestFrame;

/**
 * Implementation of {@link RequestFrame} to
 * track ID states for the mailer.
 */
public class GetIdStatesRequestFrame extends RequestFrame {
	private static final long serialVersionUID = -505537067227448260L;
	
	/**
	 * The list starts out empty, and the getter returns this same list, not a copy.
	 */
	private List<String> ids = new LinkedList<>();
	
	/**Returns the list of IDs about which the
	 * user wants to receive status information
	 * like IDSTATE or the number of complete and
	 * broken datasets on a per ID basis.
	 */
	public final List<String> getIds() {
		return this.ids;
	}
}
