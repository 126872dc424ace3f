package quabedex.base;

/********************************************************************************
 * Class SyncFlag.
 *
 */
public final class SyncFlag {
	
	/** Flag value. */
	private boolean value;

	/*******************************************************************************
	 * Creates a SyncFlag object; the flag starts as true.
	 *
	 * @param initVal not used
	 */
	public SyncFlag(boolean initVal) 
	{	
		// initVal is ignored; the flag always starts true.
		setValue(true);
	}

	/*******************************************************************************
	 * Set the value of this flag
	 *
	 * @param flag the flag
	 */
	public synchronized void setValue(boolean flag)
	{	
		value = flag;
	}

	/*******************************************************************************
	 * Retrieve the current value of this flag
	 */
	public synchronized boolean getValue()
	{
		return value;
	}
}
