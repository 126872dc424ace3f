package quabedex.base;

/**
 * Variable that holds its own NumericValue, which can be set as a number or parsed from a title
 * string.
 */
final class ValueVariable extends Variable {

	private NumericValue value;

	ValueVariable(final NumericValue initialValue, final SurveyScriptCompiler context) {
		super(context);
		this.value = new NumericValue(initialValue);
	}

	@Override
	public final NumericValue getValue() {
		return value;
	}

	@Override
	public final void setValue(final NumericValue newValue) {
		// setValue updates the held object in place, so the instance that getValue returns stays
		// the same.
		this.value.copyFrom(newValue);
	}

	@Override
	public final void setTitle(final String title) {
		// The title is parsed as a number rather than stored as text.
		value.parseValue(title);
	}

	@Override
	public final String getDisplayText() {
		return value.toString();
	}

	@Override
	public final boolean isMultiValued() {
		return true;
	}

}
