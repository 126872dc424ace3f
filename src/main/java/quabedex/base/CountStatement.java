/*
 * Writes the index of the resolved array's smallest entry into the result variable, reusing the
 * compile step of the assign statement it extends.
 */
package quabedex.base;

import quabedex.base.tokenizer.Token;

final class CountStatement extends AssignStatement
   {
   CountStatement(String name, Token[] tokens, SurveyScriptCompiler context)
      {
      super(name, tokens, context);
      }

   @Override
   public final void run()
      {
       QArray array;
       if ((array = resolveArray()) == null || this.result == null)
         return;
       this.result.setValue(new NumericValue(array.indexOfMin()));
      }
   }
