/*
 * Enum of modes, each with an integer code; getNames returns a new list of the constant names in
 * declaration order, and Company defaults its accMode to the NA name.
 */
package de.jalvivan.q.usage.model;

import java.util.LinkedList;
import java.util.List;

public enum ACC_MODE {
	PER_SURVEY (1),
	PER_MINUTE (3),
	NA (0);
	
	private ACC_MODE(int i) {
		value = i;
	}
	
	public static final List<String> getNames() {
		List<String> result = new LinkedList<String>();
		for (ACC_MODE item : ACC_MODE.values()) {
			result.add(item.name());
		}
		return result;
	}
	
	@SuppressWarnings("unused")
	private int value;
}
