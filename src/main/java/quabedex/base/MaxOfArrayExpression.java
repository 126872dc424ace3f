package quabedex.base;

import quabedex.base.tokenizer.Token;

/**
 * Provides the maximum value in an array.
 * 
 *
 */
final class MaxOfArrayExpression extends VariableGroup {

	/**
	 * constructor
	 * 
	 * @param t
	 *            - Token[]
	 * @param manager
	 *            - SurveyScriptCompiler
	 */
	MaxOfArrayExpression(Token[] t, SurveyScriptCompiler manager) {
		super(t, manager);
	}

	@Override
	public final NumericValue getValue() {
		// With no set children this start value is returned, not an unset value.
		NumericValue max = new NumericValue(-Double.MAX_VALUE);

		for (final Variable v : this.children) {
			final NumericValue val = v.getValueOrMin();
			if (val.isSet()) if (val.value > max.value) max.value = val.value;
		}
		return max;
	}
}
