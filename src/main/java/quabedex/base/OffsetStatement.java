/*
 * Rotates the resolved target array by an amount given in a second clause; execute compiles both
 * clauses, and run reads the offset's current value each time it runs.
 */
package quabedex.base;

import java.util.List;

import quabedex.base.tokenizer.Token;

final class OffsetStatement extends BaseStatement
   {
   private Variable offset;
   
   OffsetStatement(String name, Token[]tokens, SurveyScriptCompiler context)
      {
      super(name, tokens, context);
      }

   @Override
   public final void execute(SurveyScriptCompiler context)
      {
      List<Token[]> clauses;
      if ((clauses = Token.split(this.tokens, 7, 2)).size() < 2)
         {
         context.getLogger().reportDebugError(this.name + ": " + Ressources.resourceMap.getText("ERR_SC_MISS_PARAM"));
         return;
         }
      this.target = AesDecryptAction.compileTokens(clauses.get(0), context);
      checkAssignable();
      Token[] offsetTokens = clauses.get(1); 
      this.offset = AesDecryptAction.compileTokens(offsetTokens, context);
      if (this.offset == null)
         context.getLogger().reportDebugError(this.name + ": invalid offset '" + Token.join(offsetTokens) + "'");
      }   

   @Override
   public final void run()
      {
       QArray array;
       if ((array = resolveArray()) == null || this.offset == null)
         return;
      // The small addition keeps floating rounding from losing a step when the value is truncated,
      // e.g. 2.99995 becomes 3 and not 2.
      array.rotate((int) (this.offset.getValue().value + 0.0001));
      }
   }
