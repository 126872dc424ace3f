/*
 * Holds the ids of an upload; getIds returns the stored array itself.
 */
package quabedex.base.json.model;

import java.io.Serializable;

public class IDUpload implements Serializable {
	
	private static final long serialVersionUID = -4589061750188561868L;
	
	private String[] ids;
	
	public final String[] getIds() { return this.ids; }
}
