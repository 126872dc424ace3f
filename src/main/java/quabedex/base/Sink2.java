package quabedex.base;

/**
 * the sink interface
 */
public interface Sink2 {
	/**
	 * Implementations receive output text through setValue.
	 */
	public void setValue(String output);
	public int getCount();
}
