package quabedex.base;

/**
 * evaluator of a condition expression (see Expression): a predicate on the current data, which can also be
 * applied to a single value (label filters) or to a value range
 */
public abstract class Condition
{
	/** the expression this condition evaluates, null for quota groups */
	protected final Expression parent;

	/** the script instance, set by attach() */
	protected SurveyScriptCompiler compiler;

	protected Condition(Expression parent)
	{
		this.parent = parent;
	}

	/**
	 * binds the condition to the script whose data it reads
	 */
	public void attach(SurveyScriptCompiler compiler)
	{
		this.compiler = compiler;
	}

	/**
	 * evaluates the condition on the current data
	 */
	public abstract boolean evaluate();

	/**
	 * evaluates the condition for a single value; a condition that does not depend on a value
	 * gives its plain result
	 */
	public boolean matches(NumericValue value)
	{
		return evaluate();
	}

	/**
	 * evaluates the condition for the values lower..upper
	 */
	public boolean isWithin(NumericValue lower, NumericValue upper)
	{
		return evaluate();
	}
}
