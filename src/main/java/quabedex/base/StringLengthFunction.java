package quabedex.base;

import quabedex.base.tokenizer.Token;

/**
 * Function that returns the character length of its operand's integer string.
 */
final class StringLengthFunction extends UnaryFunction {

	StringLengthFunction(final Token[] commandTokens, final SurveyScriptCompiler compiler) {
		super(commandTokens, compiler);
	}

	@Override
	public final NumericValue getValue() {
		final String s;
		double rc = 0.0;
		// A null string yields 0.
		if ((s = value.toIntegerString()) != null) {
			rc = s.length();
		}
		return new NumericValue(rc);
	}

}
