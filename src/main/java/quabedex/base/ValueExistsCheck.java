package quabedex.base;

import quabedex.base.tokenizer.Token;

/**
 * 
 * Prüft, ob zum Wert der übergebenen Variablen ein ID-Eintrag existiert
 * 
 *
 */
final class ValueExistsCheck extends UnaryFunction {

	/**
	 * 
	 * @param t - Token[]
	 * @param manager - SurveyScriptCompiler
	 */
	ValueExistsCheck(Token[] t, SurveyScriptCompiler manager) {
		super(t, manager);
	}

	@Override
	public final NumericValue getValue() {
		Variable nval = this.value;
		if (this.value instanceof IndexedVariable)
			nval = ((IndexedVariable) this.value).selectCurrent();
		
		final SurveyScriptCompiler sm = this.context;
		// The lookup key is the display text of the variable, or of its current selection when it
		// is indexed.
		String id = nval.getDisplayText();		
		// The entry is looked up for this survey id and environment name.
		boolean hasIdEntry = (sm.getResourceAccessForHost().hasIdEntry(sm.getSurveyId(), sm.environment.getName(), id));
		
		return new NumericValue(hasIdEntry ? 1 : 0);
	}
}
