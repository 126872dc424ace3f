/*
 * Keeps a running count that starts at 1 and that decrement never takes below 1, plus separate
 * matched and total figures used for a ratio and a capped percentage.
 */
package quabedex.base;

public final class Counter
{
	private int count;
	private int matched;
	private int total;
	
	Counter()
	{
		count=1;
	}
	
	public final void decrement()
	{
		// The floor of 1 applies only here; setCount and add can set any value, zero or negative
		// included.
		if (count>1)
		{
			count--;
		}
	}
	
	public final int getCount()
	{
		return count;
	}
	
	public final void setCount(int value)
	{
		count=value;
	}
	
	public final void add(int value)
	{
		count+=value;
	}

	public final void setMatched(int value)
	{
		matched=value;
	}

	public final void setTotal(int value)
	{
		total=value;
	}
	
	public final double getRatio()
	{
		return (double)matched/total;
	}
	
	// percentage of the total, capped at 110
	public final int percentOf(int i)
	{
		// The cast truncates toward zero, so i=1 with total=3 gives 33.33 and returns 33, while
		// i=30 with total=25 gives 120, which is cut to 110.
		double d=(double)i/total*100;
		if (d>110)
		{
			d=110;
		}
		return (int)d;
	}
	
	public final String format()
	{
		return "("+count+")";
	}
	
}
