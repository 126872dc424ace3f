package quabedex.base;

/**
 * Base glue class for action statements
 */
abstract class ActionBase {

	/**
	 * Called with the survey compiler object
	 * @param c - the survey compiler object
	 */
	public void init(SurveyScriptCompiler c) {
		
	}
	
	/** 
	 * @return the action name
	 * */
	public abstract String getName(); 
	
	/**
	 * @return true if the action is optional, false by default
	 */
	public boolean isOptional() {
		return false;
	}

}
