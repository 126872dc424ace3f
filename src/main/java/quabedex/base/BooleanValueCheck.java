package quabedex.base;

import quabedex.base.tokenizer.Token;

/**
 * Provides a numeric boolean value. Returns 1 if the numeric variable is
 * active, 0 otherwise.
 * 
 */
final class BooleanValueCheck extends UnaryFunction {

	/**
	 * constructor
	 * 
	 * @param t
	 *            - Token[]
	 * @param ss
	 *            - SurveyScriptCompiler
	 */
	BooleanValueCheck(Token[] t, SurveyScriptCompiler ss) {
		super(t, ss);
	}

	/*
	 * Unterstützt Skalar-Typen
	 */
	@Override
	public final NumericValue getValue() {
		
		// An indexed variable is judged by its current selection, not by the container itself.
		Variable nval = this.value;
		if (this.value instanceof IndexedVariable)
			nval = ((IndexedVariable) this.value).selectCurrent();
		
		// Any non-numeric operand, including null, yields 0 instead of failing.
		if (!(nval instanceof NumericVariable)) return new NumericValue(0.0);
		
		NumericVariable nv=(NumericVariable)nval;
		return new NumericValue(nv.isActive() ? 1 : 0);
	}
}
