package de.jalvivan.q.maildispatcher;

import java.io.Serializable;

import quabedex.base.enums.IDSTATE;

/**
 * Implementation of a response to a
 * {@link GetIdStatesRequestFrame}.
 */
public class IdStateResponse implements Serializable {
	private static final long serialVersionUID = -8181508311555832503L;
	
	/**
	 * The fields are boxed so that counts never set stay null in the serialized response.
	 */
	private Boolean multi;
	private IDSTATE state;
	private String respid;
	private Integer numBrk;
	private Integer numCmpl;
	
	/**Creates a basic {@link IdStateResponse}
	 * by creating an association between the
	 * ID that was requested and a multiflagged
	 * state information. Successful data sets
	 * and broken sets can be set with the respective
	 * Setter methods {@link #setNumBrk(Integer)}
	 * and {@link #setNumCmpl(Integer)}.
	 * 
	 * @param respid
	 * @param multi
	 */
	public IdStateResponse(String respid, boolean multi) {
		this(respid, true, null);
	}
	
	/**Creates a basic {@link IdStateResponse}
	 * by creating an association between the
	 * ID that was requested and a {@link IDSTATE}
	 * entry.
	 * @param respid
	 * @param state
	 */
	public IdStateResponse(String respid, IDSTATE state) {
		this(respid, false, state);
	}
	
	/**
	 * A single ID carries a state and leaves the counters null. A multi ID carries no state and
	 * gets its counts from the setters afterwards.
	 */
	private IdStateResponse(String respid, boolean multi, IDSTATE state) {
		this.respid = respid;
		this.multi = multi;
		this.state = state;
	}
	
	/**Sets the multi flag of the ID.
	 * @param multi
	 */
	public final void setMulti(Boolean multi) {
		this.multi = multi;
	}
	
	/**Sets the number of broken data sets
	 * associated with the trackable ID.
	 * @param numBrk
	 */
	public final void setNumBrk(Integer numBrk) {
		this.numBrk = numBrk;
	}
	
	/**Sets the number of complete data sets
	 * associated with the trackable ID.
	 * @param numCmpl
	 */
	public final void setNumCmpl(Integer numCmpl) {
		this.numCmpl = numCmpl;
	}
}
