/*
 * Base for trim actions that holds two variable names and a length. execute resolves the names
 * through the compiler into source and target, which a subclass's run needs first.
 */
package quabedex.base;

abstract class TrimOperation implements Action{
	private String sourceName, targetName;
	
	protected Variable source;
	protected Variable target;
	protected int length;

	TrimOperation(String targetName, String sourceName, int len){
		this.sourceName = sourceName;
		this.targetName = targetName;
		length = len;
	}

	

	@Override
	public final void execute (SurveyScriptCompiler ctx) {
		source = ctx.getVariable(sourceName);
		target = ctx.getVariable(targetName);
	}
}
