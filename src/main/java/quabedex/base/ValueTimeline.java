package quabedex.base;

import java.util.Iterator;
import java.util.LinkedList;

public class ValueTimeline {

	private  LinkedList<IndexedValue> entries = new LinkedList<IndexedValue>();

	public ValueTimeline(Object value, int index) {
		this.entries.add(new IndexedValue(value,index));
	}

	final public void put(Object value, int index) {
		IndexedValue entry = new IndexedValue(value,index);
		entries.add(entry);
	}

	/**
	 * Returns the value of the last entry, in insertion order, whose index is not greater than the given one.
	 */
	final public Object valueAt(int index) {
		Object retval = null;
		Iterator iterator = this.entries.iterator();
		IndexedValue entry;
		while (iterator.hasNext()) {
			entry = (IndexedValue)iterator.next();
			if (entry.getIndex() <= index) {
				retval = entry.getValue();
				continue;
			}
			break;
		}
		return retval;
	}
}
