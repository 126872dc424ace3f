/*
 * Assigns a value to a script variable at run time; execute must run before run. execute splits
 * the tokens at the assignment, compiles the left side into target and the right side either into
 * one value expression or, when the right side is a single kind-5 token and the target is
 * required-or-constant, into a list of values and ranges. run then copies the single value,
 * forwarding it to address fields, or fills an array from the list.
 */
package quabedex.base;

import de.jalvivan.q.webcati.CatiRequests;

import java.util.List;

import quabedex.base.tokenizer.Token;

/**
 * Numeric value assignment action
 */
final class SetAction implements Action {
	
	/** target variable */
	private Variable target;
	
	/** value variable */
	private Variable value;
	
	/** a list of values and ranges */
	private List<Variable[]> values;
	
	/** the script instance */
	private SurveyScriptCompiler script;

	/** the tokens representing the assignment */
	private Token[] tokens;

	/**
	 * creates a set action
	 * @param tokens - the assignment tokens
	 * @param script - the script instance
	 */
	SetAction(Token[] tokens,SurveyScriptCompiler script){
		this.tokens=tokens;
		this.script=script;
	}
	
	@Override
	public final void run() {
		// target stays null when the left side failed to compile, so the action then does nothing.
		if(target==null) return;
		if(value!=null) {
			target.setValueFrom(value.getValue());
			// forward assignments to address variables
			if(target instanceof Question) {
				Question question=(Question)target;
				if(question.isAddressVariable()) {
					// The first 13 characters of the full name are dropped to form the field name
					// passed to setAddressField.
					String name=question.getFullName().substring(13);
					CatiRequests.setAddressField(script,name,value.getValue().toString());
				}
			}
		} else if(values != null) {
			Variable t=target;
			if(target instanceof IndexedVariable) t=((IndexedVariable)target).selectCurrent();
			if(t.isRequired()) {
				QArray a=(QArray)t;
				// Slots are numbered from 1; e.g. values {3, [5,7]} write 3, 5, 6, 7 into slots 1
				// to 4.
				int idx=1;
				for(Variable[] val : values) {
					if(val.length == 1) {
						a.setValue(val[0].getValue(),idx++);
					} else if(val.length == 2) {
						// Range bounds are cut to int, and a range with min above max writes
						// nothing and uses no slot.
						int min=(int)val[0].getValue().value;
						int max=(int)val[1].getValue().value;
						for(int i=min;i<=max;i++) a.setValue(new NumericValue(i),idx++);
					}
				}
			}
		}
	}

	@Override
	public final void execute(SurveyScriptCompiler script) {
		MessageReporter mr=script.getLogger();
		// find and sanity check target
		List<Token[]> sts=Token.split(tokens,8,2);
		if(sts.size() < 2) {
			mr.reportDebugError("set: "+Ressources.resourceMap.getText("ERR_SC_MISS_ASSIGN"));
			return;
		}
		// do the assignment (dereference)
		target=AesDecryptAction.compileTokens(sts.get(0), script);
		Token[] ltarget = sts.get(1);
		// A lone kind-5 token is read as a value list only for required-or-constant targets;
		// otherwise both value and values stay null.
		if(ltarget.length == 1 && ltarget[0].getKind() == 5) {
			if(Variable.isRequiredOrConstant(target)) {
				values = AesDecryptAction.parseArgs(ltarget,script);
			}
		} else {
			value=AesDecryptAction.compileTokens(ltarget, script);
			// prepare is called only once the right side has compiled.
			if(value!=null) value.prepare();
		}
		if(mr.isDebug()) {
			if(target==null)
				mr.reportError("SetAction: Unknown variable ("+Token.join(tokens)+")");
			else if(!(target instanceof IndexedVariable)) {
			if(!Variable.isRequiredOrConstant(target) && (value == null || !Variable.isSetOrConstant(target)))
				mr.reportError("SetAction: cannot assign ("+Token.join(tokens)+")");
			else if(Variable.isRequiredOrConstant(target) && (values == null || values.isEmpty()))
				mr.reportError("SetAction: cannot assign ("+Token.join(tokens)+") to an array");
			}
		}
	}
}
