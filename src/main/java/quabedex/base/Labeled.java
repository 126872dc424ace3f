package quabedex.base;

/**
 * elements that provide a label
 */
interface Labeled {
	/**
	 * Package-private, so only types in this package can implement it.
	 */
	public String getLabel ();
}
