package quabedex.base;

/**
 * layout of a graphical grid: size of the open label fields, event handler, class suffix and the input of the 'other' row
 */
public class GridSpecBase {
	/** rows and columns of open label fields */
	public int rows;
	public int cols;
	/** JavaScript called on every change */
	public String eventHandler;
	/** suffix appended to the css classes */
	public String suffix;
	/** size, rows and columns of the open input of the other label */
	public int otherInputType;
	public int showOther;
	public int otherWithGivenSpace;
}
