package quabedex.base;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * name-keyed container of named entries: template sections (DataEntity),
 * $-replacements (ColumnFormatter), properties, input values and macros
 */
public final class TemplateData {

	/** all entries in insertion order, collected for replacements */
	Node root;

	private final Map<String, Object> entries = new LinkedHashMap<String, Object>();

	public TemplateData() {
	}

	/**
	 * table of all quotas, keyed by their names
	 */
	public TemplateData(List<QuotaEntity> quotas) {
		for (QuotaEntity q : quotas)
			put(q.getName(), q);
	}

	public final void add(Named entry) {
		put(entry.getName(), entry);
	}

	public final void add(Labeled entry) {
		put(entry.getLabel(), entry);
	}

	/**
	 * @return the entry stored under <c>name</c>, null if there is none
	 */
	public final Object get(String name) {
		return entries.get(name);
	}

	public final int size() {
		return entries.size();
	}

	public final boolean contains(String name) {
		return entries.containsKey(name);
	}

	private void put(String name, Object entry) {
		if (root == null)
			root = new Node();
		Object old = entries.put(name, entry);
		if (old != null)
			root.items.remove(old);
		root.items.add(entry);
	}

	/**
	 * holds the entries in the order they were added
	 */
	static final class Node {
		private final java.util.LinkedList<Object> items = new java.util.LinkedList<Object>();

		/** adds all replacements of this node to <c>list</c> */
		final void collect(List<ColumnFormatter> list) {
			for (Object o : items)
				if (o instanceof ColumnFormatter)
					list.add((ColumnFormatter) o);
		}
	}
}
