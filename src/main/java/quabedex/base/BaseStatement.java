package quabedex.base;

import quabedex.base.tokenizer.Token;

// Statements with varying target variables need to be resolved during runtime
abstract class BaseStatement implements Action
   {
   private SurveyScriptCompiler context;
   protected Token tokens[];
   protected Variable target;
   protected String name;

   // remember the command name, context and the un-tokenized compile-time values
   BaseStatement(String name, Token tokens[], SurveyScriptCompiler context)
      {
      this.context = context;
      this.tokens = tokens;
      this.name = name;
      }

   /**
    * Returns null, so run is skipped, when the target failed to compile or is not required. An
    * indexed target is resolved to its current element on each call; any other target is cast to
    * QArray directly.
    */
   protected final QArray resolveArray()
      {
      if (this.target == null)
    	  return null;
      if (!this.target.isRequired())
         return null;
      // target is an indexed variable?
      if (this.target instanceof IndexedVariable)
    	 return (QArray) ((IndexedVariable) this.target).selectCurrent(); 
      // target is an array?
      return (QArray) this.target;            
      }

   // if a statement has no special requirements for the compile process, use this
   @Override
   public void execute(SurveyScriptCompiler context)
      {
      // All tokens are compiled as the single target.
      this.target= AesDecryptAction.compileTokens(this.tokens, context);
      checkAssignable();
      }
   
   // report an error if the target is not an assignable array
   protected void checkAssignable()
      {
      // This is checked only in debug mode, using the context given at construction.
      if (this.context.getLogger().isDebug() && !Variable.isRequiredOrConstant(this.target))
         {       
         this.context.getLogger().reportError(this.name + ": you need to use an assignable array '" + 
                                              Token.join(this.tokens) + "'");  
         } 
      }
   }
