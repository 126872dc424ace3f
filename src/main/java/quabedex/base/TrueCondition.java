/*
 * Constant condition that is true in every mode: plain evaluation, matching any expected value,
 * and any low/high range.
 */
package quabedex.base;

final class TrueCondition extends Condition
{
	//------------------------------------------------------------------------------------
	// Construction
	//------------------------------------------------------------------------------------

	public TrueCondition(Expression parent)
	{
		super(parent);
	}

	@Override
	public final boolean evaluate()
	{
		return true;
	}

	@Override
	public final boolean matches(NumericValue expected)
	{
		return true;
	}

	/**
	 * Ranges are accepted whatever their bounds, even when the first is greater than the second.
	 */
	@Override
	public final boolean isWithin(NumericValue parameter1, NumericValue parameter2)
	{
		return true;
	}
}
