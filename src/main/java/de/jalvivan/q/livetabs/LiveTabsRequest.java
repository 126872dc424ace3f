package de.jalvivan.q.livetabs;

import java.io.Serializable;

/**
 * POJO request frame for requests
 * to the live tabs interface.
 */
public class LiveTabsRequest implements Serializable {
	/**
	 * Only getters exist; nothing in this class assigns apikey or uuid.
	 */
	private static final long serialVersionUID = 3660660196904531060L;
	
	private String apikey;
	private String uuid;
	
	
	/** Returns the API key
	 * for authorization.
	 */
	public final String getApikey() {
		return this.apikey;
	}
	
	/**Returns the unique identifier
	 * of the request.
	 */
	public final String getUuid() {
		return this.uuid;
	}
}
