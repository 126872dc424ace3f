/*
 * Fills the resolved target array from the listed right-hand variables, reusing the multi-assign
 * compile step but calling loadFrom with its flag set to true.
 */
package quabedex.base;

import quabedex.base.tokenizer.Token;

final class ArrayFillStatement extends MultiAssignStatement
   {
   ArrayFillStatement(String name, Token tokens[], SurveyScriptCompiler context)
      {
      super(name, tokens, context);
      }
   
   @Override
   public void run()
      {
       QArray array;
       if ((array = resolveArray()) == null)
         return;
       array.loadFrom(this.targets, true);
      }
   }
