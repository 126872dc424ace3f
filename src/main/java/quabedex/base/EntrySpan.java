/*
 * Groups a run of ScriptCommand2 objects into one named span. The first command sets every field,
 * and append2 adds later commands, taking the end index and last value from the newest one.
 */
package quabedex.base;

import java.util.LinkedList;

public final class EntrySpan implements Named {
	private String name;
	private String label;
	private int startIndex;
	private int endIndex;
	private String lastValue;

	private LinkedList<ScriptCommand2> entries = new LinkedList<>();

	public EntrySpan(ScriptCommand2 sc) {
		entries.add(sc);
		// The span's name comes from the command's label, and its label from the command's name.
		name = sc.getLabel();
		startIndex = sc.getType();
		endIndex = sc.getRepeat();
		label = sc.getName();
		lastValue = sc.getNote();
	}
	
	public void append2(ScriptCommand2 sc) {
		entries.add(sc);
		// This value is read from the list head, so it stays the first command's type.
		startIndex = entries.getFirst().getType();
		endIndex = sc.getRepeat();
		lastValue = sc.getNote();
	}

	@Override
	public String getName() {
		return name;
	}

	public String getLabel() {
		return label;
	}

	@Override
	public String toString() {
		// Renders as name, count, repeat and note, e.g. "A (3 / 5 / x)".
		String s = name + " (" + entries.size();
		ScriptCommand2 b = entries.getLast();
		s += " / " + b.getRepeat() + " / " + b.getNote() + ")";
		return s;
	}

	public int getStartIndex() {
		return startIndex;
	}

	public int getEndIndex() {
		return endIndex;
	}
	
	public String getLastValue() {
		return lastValue;
	}
}
