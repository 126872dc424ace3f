/*
 * Orders survey keys by their Long count in the values map, highest first. Keys with no count go
 * last, and ties are broken by lowercase key in reverse order.
 */
package quabedex.html.server;

import java.util.Comparator;
import java.util.Map;

final class ValueThenNameComparator implements Comparator
{
	private final Map values;

	ValueThenNameComparator(SurveyServer sserver, Map values)
	{
		this.values = values;
	}
	
    @Override
    public final int compare(Object obj, Object obj1)
    {
        String key1 = (String)obj;
        String key2 = (String)obj1;
        Long val1 = null;
		Long val2 = null;
		if (values!=null)
		{
			val1 = (Long)values.get(key1);
			val2 = (Long)values.get(key2);
		}
		// Example: with a=5, b=5 and c=9, plus d absent, the order is c, b, a, d.
		if (val1==null && val2==null)
		{
			return key2.toLowerCase().compareTo(key1.toLowerCase());
		}
		if (val1==null)
		{
			return 1;
		}
		if (val2==null)
		{
			return -1;
		}
		if (val1<val2)
			return 1;
		if (val1>val2)
			return -1;
		return key2.toLowerCase().compareTo(key1.toLowerCase());
    }
}
