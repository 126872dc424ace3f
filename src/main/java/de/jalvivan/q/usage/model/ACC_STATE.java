/*
 * States for surveys and cases, with integer codes 0 and 2 to 5; getNames returns a new list of
 * the constant names in declaration order.
 */
package de.jalvivan.q.usage.model;

import java.util.LinkedList;
import java.util.List;

public enum ACC_STATE {
	OPEN (0),
	SETTLE (2),
	SETTLED (3),
	IGNORED (4),
	HIDDEN (5);
	
	private ACC_STATE(int i) {
		value = i;
	}
	
	public static final List<String> getNames() {
		List<String> result = new LinkedList<String>();
		for (ACC_STATE item : ACC_STATE.values()) {
			result.add(item.name());
		}
		return result;
	}
	
	private int value;
}
