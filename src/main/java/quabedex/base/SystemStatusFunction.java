package quabedex.base;

import quabedex.base.tokenizer.Token;

/**
 * Function that returns the default value of its operand, wrapped in a new NumericValue.
 */
final class SystemStatusFunction extends UnaryFunction {

	SystemStatusFunction(final Token[] commandTokens, final SurveyScriptCompiler compiler) {
		super(commandTokens, compiler);
	}

	@Override
	public final NumericValue getValue() {
		return new NumericValue(value.getDefaultValue());
	}

}
