package quabedex.base;

import quabedex.base.tokenizer.Token;

/**
 * Set current screen action
 * Renders the specified screen in the web interface
 */
final class SetCurrentScreenAction implements Action {
  
  /**
   * tokens representing the assignment
   */
  private Token[] tokens;
  
  /**
   * the screen name expression
   */
  private BaseText screen;
  
  /**
   * the script instance
   */
  private SurveyScriptCompiler script;
  
  SetCurrentScreenAction(Token[] tokens,SurveyScriptCompiler script) {
    this.tokens=tokens;
    this.script=script;
  }
  
  @Override
  public final void run() {
    // The screen text is re-evaluated on each run, so an expression can pick a different screen
    // each time.
    if(screen!=null) {
      screen.onLoad(script);
      String screenname=screen.getFormatted(false,true);
      // only switch to existing screens
      if(script.getScreen(screenname)!=null) {
        script.setSurveyName(screenname);
      }
    }
  }
  
  @Override
  public final void execute(SurveyScriptCompiler script) {
    MessageReporter mr=script.getLogger();
    String unquotedScreenName;
    // Set once an unknown screen has been reported, so the generic syntax error below isn't
    // reported as well.
    Boolean wrongParamType=false;
    if(tokens.length==1&&(unquotedScreenName=tokens[0].getText())!=null) {
      // <Baretext>
      if(tokens[0].getKind()==2) {
        // Bare screen names are checked at compile time; expression results can only be checked in
        // run.
        if(this.script.getScreen(unquotedScreenName)!=null) {
          screen=new StringValue("",unquotedScreenName);
        } else if(mr.isDebug()) {
          wrongParamType=true;
          mr.reportError("SetCurrentScreenAction: Unknown screen "+unquotedScreenName);
        }
      }
      // text expression
      if(tokens[0].getKind()==3) {
        // Expression screen names are never checked here.
        screen=new TextExpression("",unquotedScreenName,script);
        screen.onLoad(script);
      }
    }
    
    // catch some bad cases here
    if(screen==null && !wrongParamType)
      mr.reportDebugError("SetCurrentScreenAction: Bad syntax ("+Token.join(tokens)+")");
  }
}
