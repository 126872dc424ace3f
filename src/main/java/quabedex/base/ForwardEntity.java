/*
 * Holds one forward rule: header and text entries registered with the compiler as ff_hr_<num> and
 * ff_t_<num>, a condition expression and an integer index. evaluate initializes the condition
 * against the compiler, isActive returns its current result, and the getters return the entries'
 * text and the index.
 */
package quabedex.base;

import quabedex.base.tokenizer.Token;

public final class ForwardEntity {
	
	private BaseText headerVar;
	private BaseText textVar;	
	private Expression body;
	private int index;

	public ForwardEntity(int num,String hname,String name, Token[] expr,int index,SurveyScriptCompiler context){
		headerVar=context.addEntry("ff_hr_"+num, hname);
		textVar=context.addEntry("ff_t_" + num, name);		
		body=new Expression(expr);
		this.index=index;
	}
	
	public final void evaluate(SurveyScriptCompiler context){
		body.initialize(context);
	}
	
	public final boolean isActive(){
		if (body.evaluate())
			return true;
		else
			return false;
	}
	
	public final String getHeaderText(){
		return headerVar.toString();
	}
	
	public final String getTextValue(){
		return textVar.toString();
	}
	
	public final int getIndex(){
		return index;
	}
	
}
