package quabedex.base;

import java.util.List;

import quabedex.base.tokenizer.Token;

/**
 * the various types of screens
 */
public abstract class ScreenType {
	/**
	 * index of the screentype
	 */
	protected int typeIndex;

	/**
	 * @param context
	 */
	public abstract void prepare(SurveyScriptCompiler context);

	/**
	 * @param remainingTokens
	 * @param name
	 * @param messages
	 * @param context
	 */
	public abstract void createParts(List<Token> remainingTokens, String name, MessageReporter messages, SurveyScriptCompiler context);

	/**
	 * Copied into ScreenBlock.ownerIndex and QScreen.elementIndex at their construction, so later
	 * changes do not reach them.
	 */
	@SuppressWarnings("javadoc")
	public final int getTypeIndex() {
		return typeIndex;
	}
}
