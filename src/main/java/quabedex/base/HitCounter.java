package quabedex.base;

import java.util.HashSet;

import quabedex.base.json.model.ReportingConfig;

/**
 * counts hits, either unconditionally or for a set of ids
 */
public final class HitCounter implements Named {
	private String name, label;
	private HashSet<Integer> ids;
	private int count;

	/**
	 * Without ranges the id set stays null, so recordHit never counts and only increment() raises
	 * the count.
	 */
	public HitCounter (String name, String label) {
		this.name = name;
		this.label = label;
		// ids = null
		count = 0;
	}


	/**
	 * @param hits ranges of the ids to be counted, or null
	 */
	public HitCounter (String name, String label, String hits) {
		this.name = name;
		this.label = label;
		// With null ranges this behaves like the two-argument constructor.
		if (hits != null)
			ids = ReportingConfig.expandRanges (hits);
		count = 0;
	}


	@Override
	public final String getKey () {
		return name;
	}


	public final void increment () {
		count++;
	}

	/**
	 * increase hit count if the id is one of ours.
	 */
	public final void recordHit (int nr) {
		if (ids != null && ids.contains (nr))
			count++;
	}


	public final int getCount () {
		return count;
	}


	public final String getLabel () {
		return label;
	}


	/**
	 * Returns the live set, so changes made through it affect recordHit.
	 */
	public final HashSet<Integer> getIds () {
		return ids;
	}


	public final void setIds (HashSet<Integer> ids) {
		this.ids = ids;
	}
}
