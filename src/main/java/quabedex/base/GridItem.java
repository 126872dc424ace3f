package quabedex.base;

/**
 * an answer item of a label group: a choice a question can be answered with
 */
public abstract class GridItem extends Element2 {
	/**
	 * the question answered through this item, null while the item is not bound to one
	 */
	AbstractQuestion owner;
	/**
	 * export key of the item, null if it has none
	 */
	protected String key;

	GridItem(Element2 parent, String name) {
		super(parent, name);
	}

	/**
	 * copy constructor
	 */
	GridItem(Element2 parent, GridItem base) {
		super(parent, base);
		owner = base.owner;
		key = base.key;
	}

	/**
	 * @return true if the item shows a label text
	 */
	public final boolean isLabelled() {
		return text != null && !text.toString().isEmpty();
	}
}
