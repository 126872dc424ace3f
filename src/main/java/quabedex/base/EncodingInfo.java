package quabedex.base;

/**
 * The character set of a text resource file and where it was taken from.
 */
public final class EncodingInfo {

	/** the charset name */
	public String charset;

	/** source of the charset: 0 unknown, 1 encoding.lst, 2 detected from the file */
	public int origin;

	public EncodingInfo() {
	}
}
