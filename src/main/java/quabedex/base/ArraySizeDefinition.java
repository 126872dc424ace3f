package quabedex.base;

import quabedex.base.tokenizer.Token;

// counts the occurrences of a value in an array variable
final class ArraySizeDefinition extends Variable
{

	private Token sizeToken;
	private String arrayName;
	private QArray array;
	private Variable sizeExpr;

	/**
	 * Object constructor
	 * 
	 * @param sizeExpr Array name, operator and value tokens
	 * @param control Initializer
	 */
	ArraySizeDefinition(Token[] sizeExpr, SurveyScriptCompiler control)
	{
		super(control);
		// token type 2: simple text (array name), token type 7: operator
		if ( (sizeExpr[0].getKind() == 2) && (sizeExpr[1].getKind() == 7))
		{
			this.arrayName = sizeExpr[0].getText();
			this.sizeToken = sizeExpr[2];
		}
		else
		{
			MessageReporter logger = control.getLogger();
			if (logger.isDebug())
				logger.reportError("invalid array count definition");
		}
	} // ArraySizeDefinition

	@Override
	public final void loadChildren()
	{
		// An unknown name leaves array and sizeExpr unset.
		Variable v = context.getVariable(arrayName);
		Token tCond[];
		if (v != null)
		{
			// isRequired() decides whether v may be cast to QArray; the error text treats the
			// other case as "not an array".
			if (v.isRequired())
			{
				array = (QArray) v;
				// Only the single value token is compiled as the expression to count.
				tCond = new Token[1];
				tCond[0] = sizeToken;
				this.sizeExpr = AesDecryptAction.compileTokens(tCond, context);
				sizeExpr.loadChildren();
			}
			else
			{
				MessageReporter logger = context.getLogger();
				logger.reportDebugError("invalid array count definition: " + arrayName + " is not an array!");
			}
		}
	} // loadChildren

	/**
	 * Returns a count of the number of occurrences of sizeExpr in the array.
	 * 
	 * @return a count of the number of occurrences of sizeExpr in the array.
	 */
	@Override
	public final NumericValue getValue()
	{
		// Valid only after loadChildren has bound array and sizeExpr.
		return new NumericValue(array.countOccurrences(sizeExpr.getValue()));
	} // getValue

}
