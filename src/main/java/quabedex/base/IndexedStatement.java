/*
 * Applies the array operation selected by the integer fixed at construction to the resolved target
 * array at runtime; compiling takes only the target.
 */
package quabedex.base;

import quabedex.base.tokenizer.Token;

final class IndexedStatement extends BaseStatement
   {
   private int index;
   
   // operate on a indexed variable
   IndexedStatement(String name, Token tokens[], SurveyScriptCompiler context, int index)
      {
      super(name, tokens, context);
      this.index = index;
      }

   @Override
   public void run()
      {
       QArray array;
       if ((array = resolveArray()) == null)
         return;
       array.applyOp(this.index);
      }
   }
