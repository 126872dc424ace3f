/*
 * Sorts two parallel arrays together by the entries of the first: each position pairs a key with
 * its value, the pairs are sorted, then written back so both arrays keep matching positions. The
 * constructor only parses the names and the order, execute looks the arrays up by name, and run
 * does the sort, so execute must run before run.
 */
package quabedex.base;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import quabedex.base.tokenizer.Token;

final class ArraySyncSortStatement implements Action
   {
   private boolean ascending;
   private QArray keys;
   private QArray values;
   private String keyName;
   private String valueName;
   
   ArraySyncSortStatement(Token[] tokens, SurveyScriptCompiler context)
      {
      String sort;
      MessageReporter logger;
      logger = context.getLogger();
      // Expects exactly five tokens: key array, comma, value array, comma, order word; an unknown
      // order word is reported and leaves the field at its default of false, which means
      // descending.
      if (tokens.length == 5)
         {
         if (tokens[1].equalsText(",") && tokens[3].equalsText(","))
            {
            this.keyName = tokens[0].getText();
            this.valueName = tokens[2].getText();
            if ((sort = tokens[4].getText()).equals("ascending"))
               this.ascending = true;
            else if (sort.equals("descending"))
               this.ascending = false;
            else
               logger.reportError("invalid sort order: " + sort);
            return;
            }
         logger.reportError("invalid ArraySyncSort command");
         }
      }

   @Override
   public final void execute(SurveyScriptCompiler context)
      {
      MessageReporter logger;
      logger = context.getLogger();
      this.keys = (QArray) context.getVariable(this.keyName);
      this.values = (QArray) context.getVariable(this.valueName);
      // check, that they have the same length
      if (logger.isDebug() && this.keys != null && this.values != null)
         if (this.keys.size() != this.values.size())
            logger.reportError("arrays do not have equal sizes!");
      }
    
   @Override
   public final void run()
      {
      List<ComparableRange> pairs = new LinkedList<>();
      // Array positions are 1-based, so the loop runs from 1 to size.
      for (int i = 1; i <= this.keys.size(); i++)
         pairs.add(new ComparableRange(this.keys.getValue(i), this.values.getValue(i), this.ascending));
      // standard sort will not work with missing values
      Collections.sort(pairs);
      // Pairs with a missing key are held back and written after all others, so keys 3, missing, 1
      // sorted ascending become 1, 3, missing, with each value still following its key.
      List<ComparableRange> missing = new LinkedList<>();
      int index = 0;
      for (ComparableRange pair : pairs)
         {
         if (pair.low.isMissing())
            {
            missing.add(pair);
            continue;
            }
         this.keys.setValue(pair.low, ++index);
         this.values.setValue(pair.high, index);
         }
      // append the missing data at the end
      for (ComparableRange pair : missing)
         {
         this.keys.setValue(pair.low, ++index);
         this.values.setValue(pair.high, index);
         }
      }
   }
