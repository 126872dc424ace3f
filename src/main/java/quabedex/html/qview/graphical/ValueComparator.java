/*
 * Orders Integer keys by the value each maps to in the given map, smallest first, and falls back
 * to the keys' own order on equal values, so distinct keys never compare as equal.
 */
package quabedex.html.qview.graphical;

import java.util.Comparator;
import java.util.Map;

final class ValueComparator implements Comparator {
	private Map<Integer, Integer> values;
	public ValueComparator(Map<Integer, Integer> values) {
		this.values = values;
	}
	
	public final int compare(Object o1, Object o2) {
		if (values.get((Integer)o1).intValue() < values.get((Integer)o2).intValue())
			return -1;
		else if (values.get((Integer)o1).intValue() > values.get((Integer)o2).intValue())
			return 1;
		else
			return ((Integer)o1).compareTo((Integer)o2);
	}
	
}
