package quabedex.base;

import quabedex.base.tokenizer.Token;

// represents pseudo variable arrayName[expr]
final class ArrayElement extends Variable
{

	private Variable index;
	// references the parent array
	private IndexedVariable2 array;

	/**
	 * Object constructor
	 * 
	 * @param array array that contains this element
	 * @param idx Index token
	 * @param control Initializer
	 */
	ArrayElement(IndexedVariable2 array, Token[] idx, SurveyScriptCompiler control)
	{
		// Both the element and its index are resolved at compile time; only the index value is
		// read at run time.
		super(control);
		this.array = array;
		this.index = AesDecryptAction.compileTokens(idx, control);
		// A constant index can be range-checked once here; a computed index is only known when the
		// value is read.
		if (this.index instanceof ValueVariable)
		{
			// detect invalid static indexes here
			int i = (int) this.index.getValue().value;
			MessageReporter logger = control.getLogger();
			if (logger.isDebug() && !this.array.isValidIndex(i))
				logger.reportError(String.format("Array-Access: Non-existent index [%d] for '%s'", i, this.array.name));
		}
	} // ArrayElement

	/**
	 * Returns the value
	 * 
	 * @return Value
	 */
	@Override
	public final NumericValue getValue()
	{
		// The cast truncates, so a small bias is added first: 2.9995 + 0.001 gives 3.0005, which
		// becomes 3 and not 2.
		return new NumericValue(array.getValue((int) (index.getValue().value + 0.001)));
	} // getValue

	/**
	 * Sets the value
	 * 
	 * @param v New value
	 */
	@Override
	public final void setValue(NumericValue v)
	{
		// Same truncation guard as getValue, with a larger bias: 2.95 + 0.1 gives 3.05, which
		// becomes 3.
		array.setValue(v, (int) (index.getValue().value + 0.1));
	} // setValue

	@Override
	public final boolean isMultiValued()
	{
		return true;
	}

	@Override
	public final String toIntegerString()
	{
		int idx = (int) (index.getValue().value + 0.1);
		return array.formatValue( idx);
	}
	
}
