package quabedex.base.json.model;

import java.util.List;
import java.util.Map;

/**
 * Has getters only. Nothing in this class assigns its fields.
 */
public class ListData {
	private int label;
	private String text;
	private Map<String, String> attributes;
	private Map<String, List<String>> attributeSets;

	public final int getLabel() {
		return label;
	}

	public final String getText() {
		return text;
	}

	/**
	 * 
	 * @param key
	 *            the name of the attribute
	 * @return the value of the attribute
	 */
	public final String getAttribute(String key) {
		// With no attributes map, the result is null, the same as for a missing key.
		if (attributes == null) {
			return null;
		}

		return attributes.get(key);
	}

	/**
	 * 
	 * @param key
	 *            the key for the set of attributes
	 * @return the set of values
	 */
	public final List<String> getAttributeSet(String key) {
		// Uses the same null rule for attribute sets.
		if (attributeSets == null) {
			return null;
		}

		return attributeSets.get(key);
	}

}
