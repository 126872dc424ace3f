/*
 * Removes duplicate entries from the resolved target array at runtime, with the base statement's
 * default compile step resolving the target.
 */
package quabedex.base;

import quabedex.base.tokenizer.Token;

final class ResetStatement extends BaseStatement
   {
   ResetStatement(String name, Token tokens[], SurveyScriptCompiler context)
      {
      super(name, tokens, context);
      }

   @Override
   public final void run()
      {
       QArray array;
       if ((array = resolveArray()) == null)
         return;
       array.removeDuplicates();
      }
   }
