package quabedex.base;

/**
 * interface that defines the possible actions of a survey
 */

public interface Action {
   /**
    * runs the action
    */
   void run();

   /**
    * verify the syntax of the action and compile all variable-matrix and
    * variable-set indexes, do not run the action
    * 
    * @param context the current context
    */
   void execute(SurveyScriptCompiler context);
}// end interface Action
