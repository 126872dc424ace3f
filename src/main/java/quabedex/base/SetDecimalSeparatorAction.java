package quabedex.base;

import quabedex.base.tokenizer.Token;

/**
 * Changes the decimal separator from script time onwards
 */
final class SetDecimalSeparatorAction implements Action {

	private Token[] tokens;
	private String separator;
	private SurveyScriptCompiler script;

	/**
	 * Creates the object that changes the decimal separator
	 * @param tokens - the token  that should hold the one character parameter
	 */
	SetDecimalSeparatorAction(Token[] tokens) {
		this.tokens=tokens;
	}

	@Override
	public final void run() {
	 	// Only the first character is used; execute guarantees exactly one when the separator is
	 	// set.
	 	if(separator!=null) script.setDecimalSeparator(separator.charAt(0));
	}

	@Override
	public final void execute(SurveyScriptCompiler script) {
		MessageReporter mr=script.getLogger();
		this.script=script;
		// bare words or text constants
		if(tokens[0].getKind()==2||tokens[0].getKind()==3) {
			separator=tokens[0].getText();
			// single char required
			if(separator!=null&&separator.length()!=1) separator=null;
		}
		if(separator==null) {
			mr.reportDebugError("SetDecimalSeparatorAction: needs exactly one character ("+Token.join(tokens)+")");
		}
	}
}
