/*
 * Collects export variable names in four insertion-ordered sets (counts, headers, means, no-SPSS),
 * plus a map from variable to value labels. The create methods of the questions fill and return
 * these. merge folds another instance into this one and ignores null; for the same variable, the
 * other instance's value labels replace the existing ones. writeTo emits one statement for each
 * non-empty set, in the order NOSPSS, FORCOUNTS, FORHEADER, FORMEANS, with names separated by
 * spaces.
 */
package quabedex.base;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public final class OutputFlags
{
	private Set<String> forCounts;
	private Set<String> forHeaders;
	private Set<String> forMeans;
    private Map<String,String[]> valueLabels;
	private Set<String> noSpss;
	
	public OutputFlags()
	{
		// Linked sets keep first-insertion order and drop duplicates, so merged output lists each
		// name once, in the order it was first added.
		forCounts=new LinkedHashSet<>();
		forHeaders=new LinkedHashSet<>();
		forMeans=new LinkedHashSet<>();
        valueLabels=new LinkedHashMap<>();
		noSpss=new LinkedHashSet<>();
	}

	public final Set<String> getForCounts()
	{
		return forCounts;
	}
	
	public final Set<String> getForHeaders()
	{
		return forHeaders;
	}
	
	public final Set<String> getForMeans()
	{
		return forMeans;
	}
	
	public final Set<String> getNoSpss()
	{
		return noSpss;
	}

    /**
     * The name is added only when flag is true, so callers can pass a condition directly.
     */
    public final void addNoSpss(String varname, boolean flag)
    {
        if (flag)
        {
            noSpss.add(varname);
        }
    }
        
    public final Map<String,String[]> getValueLabels()
    {
        return valueLabels;
    }
	
	public final void merge(OutputFlags other)
	{
		if (other==null)
		{
			return;
		}
		if (other.forCounts!=null)
		{
			for (String s:other.forCounts)
			{
				forCounts.add(s);
			}
		}		
		if (other.forHeaders!=null)
		{
			for (String s:other.forHeaders)
			{
				forHeaders.add(s);
			}
		}		
		if (other.forMeans!=null)
		{
			for (String s:other.forMeans)
			{
				forMeans.add(s);
			}
		}		
		if (other.noSpss!=null)
		{
			for (String s:other.noSpss)
			{
				noSpss.add(s);
			}
		}
        if (other.valueLabels!=null)
        {
            for (String s:other.valueLabels.keySet())
            {
                String[] labels=other.valueLabels.get(s);
                valueLabels.put(s, labels);
            }
        }
	}
	
	/**
	 * Only the four sets are written here; valueLabels are not.
	 */
	public final void writeTo(LineBuffer bt)
	{
		if ((noSpss!=null)&&(!noSpss.isEmpty()))
		{
			StringBuilder bldr = new StringBuilder();
			for (String v : noSpss)
			{
				if (bldr.length() > 0)
				{
					bldr.append(' ');
				}
				bldr.append(v);
			}
			if (bldr.length() > 0)
			{
				// Example: names q1 and q2 give the line "NOSPSS q1 q2 = YES;".
				bt.addLine(String.format("NOSPSS %s = YES;", bldr.toString()));
			}
		}
		
		if ((forCounts!=null)&&(!forCounts.isEmpty()))
		{
			StringBuilder bldr = new StringBuilder();
			for (String v : forCounts)
			{
				if (bldr.length() > 0)
				{
					bldr.append(' ');
				}
				bldr.append(v);
			}
			if (bldr.length() > 0)
			{
				bt.addLine(String.format("FORCOUNTS %s = YES;", bldr.toString()));
			}
		}
		
		if ((forHeaders!=null)&&(!forHeaders.isEmpty()))
		{
			StringBuilder bldr = new StringBuilder();
			for (String v : forHeaders)
			{
				if (bldr.length() > 0)
				{
					bldr.append(' ');
				}
				bldr.append(v);
			}
			if (bldr.length() > 0)
			{
				bt.addLine(String.format("FORHEADER %s = YES;", bldr.toString()));
			}
		}
		
		if ((forMeans!=null)&&(!forMeans.isEmpty()))
		{
			StringBuilder bldr = new StringBuilder();
			for (String v : forMeans)
			{
				if (bldr.length() > 0)
				{
					bldr.append(' ');
				}
				bldr.append(v);
			}
			if (bldr.length() > 0)
			{
				bt.addLine(String.format("FORMEANS %s = YES;", bldr.toString()));
			}
		}
	}
	
}
