package quabedex.base;

import quabedex.base.misc.DataUtils;
import quabedex.base.tokenizer.Token;

/**
 * Base glue class for variable-based actions ( operating on the content or the whole variable )
 */
abstract class VariableAction implements Action {

  private String parameter;
  private String actionName;
  protected Variable variable;
  private MessageReporter messages;

  /**
   * Initializes a variable based action
   * @param tokens - the parameters as tokens
   * @param script - the compiler object
   * @param actionName - the action name
   */
  VariableAction(Token[] tokens,SurveyScriptCompiler script,String actionName) {
    this.actionName=actionName;
    messages=script.getLogger();

    // Only a single token of kind 2 is taken as the variable name; anything else leaves the
    // parameter null, and execute then does nothing.
    if(tokens.length==1&&tokens[0].getKind()==2) {
      parameter=tokens[0].getText();
    } else if(messages.isDebug()) {
      String wrong="";
      for (Token token : tokens) {
        wrong+=" "+token.getText();
      }
      // Invalid parameters are reported at construction time, and only in debug mode.
      messages.reportError(this.actionName+": invalid parameter "+wrong.trim());
    }

  }

  @Override
  public final void execute(SurveyScriptCompiler script) {
    if(DataUtils.isAnyEmpty(parameter)) {
      return;
    }
    variable=script.getVariable(parameter);
    // A variable that isn't multi-valued is reported but still kept in variable.
    if(variable==null||(!variable.isMultiValued())){
      messages.reportDebugError(actionName+": invalid variable: "+parameter);
    }
  }

}
