package quabedex.base;

import java.text.DecimalFormat;

/**
 * replacement of a <c>$name</c> by a value; the value's text is taken when the replacement is applied
 */
public final class ColumnFormatter implements Named {

	private final String name;
	private final Object value;

	public ColumnFormatter(String name, BaseText value) {
		this.name = name;
		this.value = value;
	}

	/**
	 * number format of a data column
	 */
	public ColumnFormatter(String name, DecimalFormat format) {
		this.name = name;
		this.value = format;
	}

	@Override
	public final String getName() {
		return name;
	}

	public final Object getValue() {
		return value;
	}
}
