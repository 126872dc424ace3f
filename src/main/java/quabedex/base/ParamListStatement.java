/*
 * Removes from the resolved target array every value given in a parameter list; execute compiles
 * the target and each parameter, and run removes their current values.
 */
package quabedex.base;

import java.util.LinkedList;
import java.util.List;

import quabedex.base.tokenizer.Token;

final class ParamListStatement extends BaseStatement
   {

   private List<Variable> params;

   ParamListStatement(String name, Token[] tokens, SurveyScriptCompiler context)
      {
      super(name, tokens, context);
      }

   @Override
   public final void execute(SurveyScriptCompiler context)
      {
      // Reset on every compile; when the parameter clause is missing, the list stays empty and run
      // removes nothing.
      params = new LinkedList<>();
      List<Token[]> clauses;
      if ((clauses = Token.split(this.tokens, 7, 2)).size() < 2)
         return;
      this.target = AesDecryptAction.compileTokens(clauses.get(0), context);
      checkAssignable();
      Variable var;
      // This local shadows the field, so the field is reached only through this.params.
      Token[] params = clauses.get(1);
      for (Token[] param : Token.split(params, 7))
         {
         if ((var = AesDecryptAction.compileTokens(param, context)) == null)
            context.getLogger().reportDebugError(this.name + ": bad param '" + Token.join(param) + "'");
         else   
            this.params.add(var);
         }
      }

   // -------------- run methods ----------------------
   @Override
   public final void run()
      {
       QArray array;
       if ((array = resolveArray()) == null)
         return;
       for (Variable var : this.params)
         array.removeValue(var.getValue());
      }
   }
