/*
 * Pairs a user id with a table file name and a flag telling whether that file exists.
 */
package quabedex.base.json.model;

public class GtcTableAssign extends Base {

	private static final long serialVersionUID = -8566588567092692037L;

	public String userId;
	public String tabFilename;
	public boolean tabExists;
	
	@Override
	public String toString() { return userId + " " + tabFilename; }
	
}
