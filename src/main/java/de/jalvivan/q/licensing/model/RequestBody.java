/*
 * Holds the values of a request to the licensing server; callers fill it field by field through
 * setters, and each field stays null until its setter is called.
 */
package de.jalvivan.q.licensing.model;

import java.io.Serializable;

/**
 * POJO frame for a request
 * to the licensing server.
 */
public class RequestBody implements Serializable {
	/**
	 * Changing this value makes instances serialized under the old value fail to deserialize.
	 */
	private static final long serialVersionUID = -5425558790694380460L;
	
	/**
	 * Boxed Integer, so an unset type stays null instead of defaulting to zero.
	 */
	private Integer ltype;
	private String key;
	private String identifier;
	private String username;
	private String computer;
	private String hddserial;
	private String softwareversion;
	
	
	public final void setLtype(Integer ltype) {
		this.ltype = ltype;
	}
	public final void setKey(String key) {
		this.key = key;
	}
	public final void setIdentifier(String identifier) {
		this.identifier = identifier;
	}
	public final void setUsername(String username) {
		this.username = username;
	}
	public final void setComputer(String computer) {
		this.computer = computer;
	}
	public final void setHddserial(String hddserial) {
		this.hddserial = hddserial;
	}
	public final void setSoftwareversion(String softwareversion) {
		this.softwareversion = softwareversion;
	}
}
