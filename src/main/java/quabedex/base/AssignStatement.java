/*
 * Stores into a result variable the index of the array's largest entry; execute compiles the array
 * clause and the result clause, and run computes indexOfMax at runtime.
 */
package quabedex.base;

import java.util.List;

import quabedex.base.tokenizer.Token;

class AssignStatement extends BaseStatement
   {
   protected Variable result;
   
   AssignStatement(String name, Token[] tokens, SurveyScriptCompiler context)
      {
      super(name, tokens, context);
      }

   @Override
   public void run()
   {
       QArray array;
       // Does nothing when the target can't be resolved or the result clause failed to compile.
       if ((array = resolveArray()) == null || this.result == null)
      return;
       this.result.setValue(new NumericValue(array.indexOfMax()));
      }

   @Override
   public final void execute(SurveyScriptCompiler context)
      {
      MessageReporter logger;
      logger = context.getLogger();
      List<Token[]> clauses;
      // Fewer than two clauses means the result part is missing, so nothing is compiled and run
      // later returns early.
      if ((clauses = Token.split(this.tokens, 7, 2)).size() < 2)
         {
         logger.reportDebugError(this.name + ": " + Ressources.resourceMap.getText("ERR_SC_MISS_PARAM"));
         return;
         }
      this.target = AesDecryptAction.compileTokens(clauses.get(0), context);
      checkAssignable();
      Token targetTokens[] = clauses.get(1);
      this.result = AesDecryptAction.compileTokens(targetTokens, context);
      if (logger.isDebug() && !Variable.isSetOrConstant(this.result))
         context.getLogger().reportError(this.name + ": invalid target '" + Token.join(targetTokens) + "'");
      }
   }
