/*
 * Plain holder that pairs a number with a text in public, mutable fields.
 */
package quabedex.base;

final class IntStringPair {
	public String text;
	public int number;

	IntStringPair(final int number, final String text) {
		this.number = number;
		this.text = text;
	}
}
