package quabedex.base;

import quabedex.base.tokenizer.Token;

/**
 * Function that returns the row count of its operand as a numeric value.
 */
final class SystemInfoFunction extends UnaryFunction {

	SystemInfoFunction(final Token[] commandTokens, final SurveyScriptCompiler compiler) {
		super(commandTokens, compiler);
	}

	@Override
	public final NumericValue getValue() {
		return new NumericValue(value.getRowCount());
	}

}
