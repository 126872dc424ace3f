package quabedex.base;

/**
 * survey property (addProperty, changeProperty, setProperty) whose value depends on the type index at which it was set
 */
public final class Property extends ValueTimeline implements Named {

	private final String key;

	public Property(String key, String value, int typeIndex) {
		super(value, typeIndex);
		this.key = key;
	}

	@Override
	public final String getName() {
		return key;
	}

	public final String getValue(int typeIndex) {
		return (String) valueAt(typeIndex);
	}

	public final void setValue(String value, int typeIndex) {
		put(value, typeIndex);
	}
}
