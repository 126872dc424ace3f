package quabedex.base;

/**
 * Implements the validquotavars condition: true if the counters of all active quota variables
 * can be read, i.e. the quota definitions of the survey are usable.
 */
final class QuotaCheckCondition extends Condition
{
	QuotaCheckCondition(final Expression parent)
	{
		super(parent);
	}

	@Override
	public final boolean evaluate()
	{
		if (compiler == null)
		{
			return false;
		}
		for (QuotaRule rule : compiler.getQuotaGroups().values())
		{
			for (NumericVariable nv : rule.getVariables())
			{
				// Inactive variables are ignored; a single active variable with a missing count
				// makes the whole condition false.
				if (nv.isActive() && nv.getCount().isMissing())
				{
					return false;
				}
			}
		}
		return true;
	}
}
