/*
 * Read-only pair of a user id and a list of quota variable names. With no setters or constructor,
 * both stay null unless filled during deserialization.
 */
package quabedex.base.json.model;

import java.io.Serializable;
import java.util.List;

public class QuotaFilter implements Serializable {
	
	private static final long serialVersionUID = 540742110015576706L;
	
	private String userid;
	private List<String> quotavars;
	
	public final String getUserid() {
		return userid;
	}
	public final List<String> getQuotavars() {
		return quotavars;
	}
	
}
