package de.jalvivan.q.livetabs;

import java.io.Serializable;

/**
 * POJO response for requests
 * to the live tabs interface.
 */
public class LiveTabsMetadata implements Serializable {
	private static final long serialVersionUID = -8779051648505707435L;
	
	/**
	 * A failure response leaves userid and survey null.
	 */
	private String userid;
	private String survey;
	private boolean success;
	private String message;
	
	/**Creates a successful response for
	 * the given survey and user.
	 * 
	 * @param survey
	 * @param userid
	 */
	public LiveTabsMetadata(String survey, String userid) {
		this.success = true;
		this.survey = survey;
		this.userid = userid;
	}
	
	/**Creates the response after a
	 * failing {@link LiveTabsRequest}
	 * with the error message.
	 * 
	 * @param message
	 */
	public LiveTabsMetadata(String message) {
		// success keeps its default false, so callers can tell this from the other constructor.
		this.message = message;
	}
}
