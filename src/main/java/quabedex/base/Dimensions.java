package quabedex.base;

/********************************************************************************
 * Holds dimension values and a state flag.
 *
 */
public final class Dimensions {

	/** The width. */
	public int width;

	/** The height. */
	public int height;

	/** The count. */
	public int count;

	/** Enabled flag. */
	public boolean enabled;
}
