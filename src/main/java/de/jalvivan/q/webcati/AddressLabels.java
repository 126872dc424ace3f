package de.jalvivan.q.webcati;

import java.util.Date;
import java.util.LinkedHashMap;

import webcatiapi.model.CATIAPIAddressLabel;

/**
 * Map of address labels by key, remembering the latest access and the
 * studyGop.
 * 
 */
public class AddressLabels extends LinkedHashMap<String, CATIAPIAddressLabel[]>{

	private static final long serialVersionUID = -9221672796183045185L;
	
	/**
	 * 60 * 60 * 1000 = 3,600,000 milliseconds, that is one hour.
	 */
	private static final long MAX_AGE = 60 * 60 * 1000; // min*sec*millisec
	/**
	 * Null until an access is recorded.
	 */
	private Date latestAccess;
	private Long studyGop;

}
