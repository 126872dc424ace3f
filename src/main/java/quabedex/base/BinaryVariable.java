package quabedex.base;

import quabedex.base.tokenizer.Token;

abstract class BinaryVariable extends Variable
{

	/**
	 * A side may be null; loadChildren skips a null side.
	 */
	protected Variable left, right;

	/**
	 * Object constructor
	 * 
	 * @param left Left part of expression
	 * @param right Right part of expression
	 * @param control Initializer
	 */
	BinaryVariable(Token[] left, Token[] right, SurveyScriptCompiler control)
	{
		super(control);
		this.left = AesDecryptAction.compileTokens(left, control);
		this.right = AesDecryptAction.compileTokens(right, control);
	} // BinaryVariable

	/**
	 * Loads the children of both parts of the expression
	 */
	@Override
	public final void loadChildren()
	{
		if (left != null)
			left.loadChildren();
		if (right != null)
			right.loadChildren();
	} // loadChildren
}
