package quabedex.base;

import quabedex.base.tokenizer.Token;

/**
 * Provides duplicate value check. Returns true if array has duplicate entries.
 *
 */
final class DuplicateValueCheck extends UnaryFunction {

	/**
	 * constructor
	 * 
	 * @param tk input tokens
	 * @param ss manager
	 */
	DuplicateValueCheck(Token[] tk, SurveyScriptCompiler ss) {
		super(tk, ss);
	}

	@Override
	public final void loadChildren() {
		
		// The parent loads the operand first, so this.value is set before it is checked.
		super.loadChildren();
		// for Arrays
		if (this.value != null && !this.value.isRequired()) {
			this.context.getLogger().reportDebugError("invalid duplicate value check: " + 
				((Question) this.value).getName() + "is not an array!");
		}
	}	

	@Override
	public final NumericValue getValue() {
		return new NumericValue(((QArray) this.value).hasDuplicate());
	}
}
