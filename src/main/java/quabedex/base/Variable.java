package quabedex.base;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * root of the expression tree of the script language: every operand, function, array access and
 * every script variable (see Question) is a Variable; the defaults describe a read-only computed value
 */
public abstract class Variable {

	/** formats numeric values without grouping and without trailing zeros */
	public static final DecimalFormat DECIMAL_FORMAT = new DecimalFormat("0.##########", DecimalFormatSymbols.getInstance(Locale.US));

	/** kind of a variable as far as the export and the json view need it */
	public enum VARTYPE {
		UNDEFINED, GROUP, OPENLABEL, TEXTELEMENT
	}

	/** the script instance the variable belongs to */
	protected SurveyScriptCompiler context;

	protected Variable(SurveyScriptCompiler context) {
		this.context = context;
	}

	/**
	 * true if the variable is an assignable array (or a constant)
	 */
	public static boolean isRequiredOrConstant(Variable v) {
		return v != null && (v.isRequired() || v instanceof ValueVariable);
	}

	/**
	 * true if the variable holds a value of its own (or is a constant)
	 */
	public static boolean isSetOrConstant(Variable v) {
		return v != null && (v.isMultiValued() || v.isRequired() || v instanceof ValueVariable);
	}

	/** the current value; a computed variable without operands is missing */
	public NumericValue getValue() {
		return NumericValue.missing();
	}

	/** the value, or a missing value instead of null */
	public NumericValue getValueOrMin() {
		NumericValue v = getValue();
		return v == null ? NumericValue.missing() : v;
	}

	public NumericValue getDefaultValue() {
		return NumericValue.missing();
	}

	/** the value at a 1-based position; a single value only has position 1 */
	public NumericValue getValue(int index) {
		return index == 1 ? getValue() : NumericValue.missing();
	}

	public NumericValue sum() {
		return getValueOrMin();
	}

	public void setValue(NumericValue value) {
		if (context != null && context.getLogger().isDebug()) {
			context.getLogger().reportError("cannot assign a value to an expression: " + toString());
		}
	}

	public void setValueFrom(NumericValue value) {
		setValue(value);
	}

	/** sets the value from its text form */
	public void setTitle(String title) {
		setValue(new NumericValue(title));
	}

	public void setText(String text) {
		setTitle(text);
	}

	public void resetToDefault() {
		if (isMultiValued()) {
			setValue(getDefaultValue());
		}
	}

	/** resolves the variables the expression refers to */
	public void loadChildren() {
		// a leaf has no operands to resolve
	}

	/** makes the expression ready for evaluation at compile time */
	public void prepare() {
		loadChildren();
	}

	public String toIntegerString() {
		NumericValue v = getValue();
		if (v == null || !v.isSet()) {
			return "";
		}
		return DECIMAL_FORMAT.format(Math.round(v.value));
	}

	public String getDisplayText() {
		NumericValue v = getValue();
		return v == null ? "" : v.toString();
	}

	/** the value as text */
	public String getValueString() {
		return getDisplayText();
	}

	public String toText() {
		return getDisplayText();
	}

	public String getLabel() {
		return getDisplayText();
	}

	/** number of answer columns: one when a value is set */
	public int getColumnCount() {
		NumericValue v = getValue();
		return v != null && v.isSet() ? 1 : 0;
	}

	public int getRowCount() {
		return 1;
	}

	/** true for arrays */
	public boolean isRequired() {
		return false;
	}

	/** true if the variable holds an assignable value */
	public boolean isMultiValued() {
		return false;
	}

	public boolean isHidden() {
		return false;
	}

	public boolean isAnswerable() {
		return isMultiValued();
	}

	public boolean matchesValue(NumericValue value) {
		NumericValue v = getValue();
		return v != null && v.isSet() && v.equals(value);
	}

	public boolean isInRange(NumericValue lower, NumericValue upper) {
		NumericValue v = getValue();
		if (v == null || !v.isSet()) {
			return false;
		}
		return (lower == null || !lower.isSet() || lower.value <= v.value)
			&& (upper == null || !upper.isSet() || v.value <= upper.value);
	}
}
