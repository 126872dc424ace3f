/*
 * Supplies a named sort order as lines of text built from the filled entries of a numeric array.
 * getWriter formats each set entry as a whole number and adds it once, logging an error for any
 * repeat.
 */
package quabedex.base;

import java.text.DecimalFormat;
import java.util.HashSet;
import java.util.Set;

import quabedex.base.enums.LOGLEVEL;
import quabedex.base.misc.DataUtils;

final class SortKeySource implements ScriptSource
   {
   private SurveyScriptCompiler context;
   private String sortOrderName;
   private QArray array;
   
   SortKeySource(SurveyScriptCompiler context, String orderName, QArray orderArray)
      {
      this.context = context;
      this.sortOrderName = orderName;
      this.array = orderArray;
      }

   @Override
   public final String getName()
      {
      return this.sortOrderName;
      }

   @Override
   public final LineBuffer getWriter()
      {
      LineBuffer buffer;
      buffer = new LineBuffer();
      Set<String> keys;
      keys = new HashSet<>();
      DecimalFormat format;
      format = new DecimalFormat("0");
      int size = this.array.countFilled();
      NumericValue num;
      // Positions are 1-based, hence i + 1; only the first countFilled() positions are read.
      for (int i = 0; i < size; i++)
         {
         num = this.array.getValue(i + 1);
         if (!num.isSet())
            continue;
         // The pattern "0" drops the fraction using DecimalFormat's default half-even rounding, so
         // 2.5 gives "2" and 3.6 gives "4"; distinct numbers can then collide, e.g. 3.6 after 4,
         // and the later one is logged as a duplicate and left out.
         String value = format.format(num.value);
         if (!DataUtils.isAnyEmpty(value))
            {
            if (!keys.contains(value))
               {
               keys.add(value); // add to keys, so we check for duplicates
               buffer.addLine(value);
               }
            else
               this.context.log(LOGLEVEL.ERROR, String.format("Duplicate value [%s] in sortorder [%s]", value, sortOrderName));
            }                        
         }
      return buffer;
      }
   }
