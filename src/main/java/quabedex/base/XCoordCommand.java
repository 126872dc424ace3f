package quabedex.base;

import quabedex.base.tokenizer.Token;

/**
 * Specializes OpenQIndexedValue with the function name xCoord and with usesFirstCoordinate
 * returning true.
 */
final class XCoordCommand extends OpenQIndexedValue {

	XCoordCommand(final Token[] expr, final SurveyScriptCompiler surveyBase) {
		super(expr, surveyBase);
	}

	@Override
	final String getFunctionName() {
		return "xCoord";
	}

	@Override
	final boolean usesFirstCoordinate() {
		return true;
	}

}
