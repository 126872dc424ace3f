package quabedex.base;

import quabedex.base.tokenizer.Token;

/**
 * Specializes OpenQIndexedValue with the function name yCoord and with usesFirstCoordinate
 * returning false.
 */
final class YCoordCommand extends OpenQIndexedValue {

	YCoordCommand(final Token[] expr, final SurveyScriptCompiler surveyBase) {
		super(expr, surveyBase);
	}

	@Override
	final String getFunctionName() {
		return "yCoord";
	}

	@Override
	final boolean usesFirstCoordinate() {
		return false;
	}

}
