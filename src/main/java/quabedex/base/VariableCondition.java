/*
 * Condition that wraps a single Variable: plain evaluation is always false, while value matching
 * and range tests are handed to the variable.
 */
package quabedex.base;

final class VariableCondition extends Condition
{
	//------------------------------------------------------------------------------------
	// Attributes
	//------------------------------------------------------------------------------------

	private Variable variable;


	//------------------------------------------------------------------------------------
	// Construction
	//------------------------------------------------------------------------------------

	VariableCondition(Expression parent, Variable q)
	{
		super(parent);
		this.variable = q;
	}

	@Override
	public final boolean evaluate()
	{
		return false;
	}

	@Override
	public final boolean matches(NumericValue value)
	{
		// The variable itself decides what matching means, through matchesValue and isInRange;
		// this condition adds no logic of its own.
		return this.variable.matchesValue(value);
	}

	@Override
	public final boolean isWithin(NumericValue value1, NumericValue value2)
	{
		return this.variable.isInRange(value1, value2);
	}
}
