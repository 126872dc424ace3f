/*
 * Evaluates the floating-point remainder of the left operand divided by the right.
 */
package quabedex.base;

import quabedex.base.tokenizer.Token;

final class ModuloExpression extends BinaryVariable {	
	
	ModuloExpression (Token[] t,Token[] u,SurveyScriptCompiler script){
		super(t,u,script);
	}

	@Override
	public final NumericValue getValue() {
		// Java's double %, so 7.5 % 2 gives 1.5, -7 % 3 gives -1, and a zero divisor gives NaN.
		return new NumericValue(left.getValue().value % right.getValue().value);
	}
}
