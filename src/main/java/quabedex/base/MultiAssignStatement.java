/*
 * Compiles a statement made of a target, a separator and a list of variables, and at runtime loads
 * the resolved target array from those variables in order. execute must run first, since it sets
 * both the target and the targets list that run reads; subclasses reuse it and override only run.
 */
package quabedex.base;

import java.util.LinkedList;
import java.util.List;

import quabedex.base.tokenizer.Token;
import quabedex.base.tokenizer.TokenList;

class MultiAssignStatement extends BaseStatement
   {
   /**
    * Right-hand variables in source order; null until execute finds the assignment part.
    */
   protected List<Variable> targets;
   
   MultiAssignStatement(String name, Token[] tokens, SurveyScriptCompiler context)
      {
      super(name, tokens, context);
      }

   @Override
   public final void execute(SurveyScriptCompiler context)
      {
      MessageReporter logger;
      logger = context.getLogger();
      List<Token[]> clauses = Token.split(this.tokens, 8, 2);
      if (clauses.size() < 2)
         {
         logger.reportDebugError(this.name + ": " + Ressources.resourceMap.getText("ERR_SC_MISS_ASSIGN"));
         return;
         }
     // target is assignable?
      this.target = AesDecryptAction.compileTokens(clauses.get(0), context);
      checkAssignable();
      this.targets = new LinkedList<>();
      Variable var;
      Token[] allTokens = clauses.get(1);
      for (int i = 0; i < allTokens.length; i++)
         {
         String name = allTokens[i].getText();
         // unknown name followed by an index token (kind 5)?
         if ((var = context.getVariable(name)) == null &&
             allTokens.length > i + 1 && 
             allTokens[i + 1].getKind() == 5)
            {
            i++;
            // only arrays can be indexed
            VariableArray array;
            if ((array = context.getVarArray(name)) != null)
               {
               Token[] indexTokens = ((TokenList) allTokens[i]).getTokenArray();
               var = new IndexedVariable(array, indexTokens, context);
               }
            } 
         // An unknown name, or an indexed name that is not an array, is reported and skipped, so
         // this list can be shorter than the source list.
         if (var != null)
            this.targets.add(var);
         else
            logger.reportDebugError(this.name + ": unknown variable '" + name + "'");
         }
      // warn if the right side holds only a single non-array variable
      if (!this.targets.isEmpty()
         && (var = this.targets.get(0)) instanceof Question 
         && this.targets.size() == 1
         && !var.isRequired())
         logger.reportDebugWarning(String.format("%s: Using only 1 non-array variable on the right side [%s]",                                 
                                 this.name, ((Question) var).getName()));
      }

   @Override
   public void run()
      {
       QArray array;
       if ((array = resolveArray()) == null)
         return;
       array.loadFrom(this.targets, false);
      }
   }
