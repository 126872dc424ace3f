/*
 * Runs a counting loop. The constructor registers the loop variable, execute compiles the body and
 * then the start and end texts, and run steps the variable by one from start to end inclusive,
 * running the body at each step. run therefore needs execute to have been called first.
 */
package quabedex.base;

import quabedex.base.tokenizer.Token;

/**
 * foreach(x=1:3) { }
 * 
 */
final class RangeLoop extends ActionSequence {
	
	private SingleQuestion loopVar;
	
	private String x,y;
	private Variable x_var;
	private Variable y_var;
	
	RangeLoop(String name, String x, String y,Token[] statements, SurveyScriptCompiler context) {
		super(statements);		
		
		ValueVariable startval=new ValueVariable(new NumericValue(0.0),context);
		loopVar = new SingleQuestion(name, startval, context);
		
		context.checkVarName(name);
		context.addVariable(loopVar);
		
		this.x=x;
		this.y=y;
		
	}

	@Override
	public final void execute(SurveyScriptCompiler context) {
		super.execute(context);		
		x_var= AesDecryptAction.compileText(x, context);
		y_var= AesDecryptAction.compileText(y, context);
	}

	@Override
	public final void run() {
		loopVar.setValue(x_var.getValue());
		int current=(int) loopVar.getValue().value;
		// Die Obergrenze wird in jedem Durchlauf neu ausgewertet
		while(current<=(int) y_var.getValue().value){
			actions.finish();
			// The next value comes from current, which was read before the body ran, so body
			// assignments to the loop variable do not change the sequence of steps.
			loopVar.setValue(new NumericValue(current+1));
			current=(int) loopVar.getValue().value;
		}
	}

}
