/*
 * Request frame for connecting projects, carrying customer and study identifiers and their Gop
 * numbers, a URL, a PAPI flag and a qServ value; the class declares no setters, so its fields are
 * read only through its getters.
 */
package de.jalvivan.q.webcati;

import quabedex.base.json.model.http.RequestFrame;

/**
 * Request frame for connecting projects.
 * 
 */
class ConnectProjectsRequestFrame extends RequestFrame {

	private static final long serialVersionUID = -5319238900807670099L;

	private String customerId;
	private String studyId;
	/**
	 * overwrite starts as false when nothing assigns it, while isPapi and the other fields start
	 * as null.
	 */
	private Boolean overwrite = false;
	private String url;
	private Long customerGop;
	private Long studyGop; 
	private Boolean isPapi;
	private String qServ;
	
	public ConnectProjectsRequestFrame() {
	}

	public final String getCustomerId() {
		return customerId;
	}
	
	public final String getStudyId() {
		return studyId;
	}
	
	public final Boolean getOverwrite() {
		return overwrite;
	}
	
	public final String getUrl() {
		return url;
	}
	
	public final Long getCustomerGop() {
		return customerGop;
	}
	
	public final Long getStudyGop() {
		return studyGop;
	}

	public final Boolean getIsPapi() {
		return isPapi;
	}

	
	public final String getQServ() {
		return qServ;
	}

}
