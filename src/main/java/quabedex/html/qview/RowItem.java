package quabedex.html.qview;

/**
 * Abstraktes Objekt zum serialisierten knoten eines Fragebogendokumentes
 *
 */
public abstract class RowItem {

	/**
	 * @return true wenn es das ein text item ist.
	 */
	public abstract boolean isText();

	/**
	 * @return true wenn es das ein break item ist.
	 */
	public abstract boolean isBreak();

}
