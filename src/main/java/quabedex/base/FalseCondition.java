/*
 * Constant condition that is false both for plain evaluation and for matching an expected value;
 * its constructor only passes the parent to Condition.
 */
package quabedex.base;

final class FalseCondition extends Condition
{
	//------------------------------------------------------------------------------------
	// Construction
	//------------------------------------------------------------------------------------

	public FalseCondition(Expression parent)
	{
		super(parent);
	}

	@Override
	public final boolean evaluate()
	{
		return false;
	}

	@Override
	public final boolean matches(NumericValue expected)
	{
		return false;
	}
}
