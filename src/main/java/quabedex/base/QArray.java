package quabedex.base;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import quabedex.base.enums.DATATYPE;
import quabedex.base.json.data.JsonDataEntity;

public class QArray extends IndexedVariable2 {
   private NumericValue[] values;
   private int initMode;

   QArray(String name, int size, SurveyScriptCompiler context, boolean addDefaultFormat) {
      this(name, size, context, addDefaultFormat, 1);
   }

   private QArray(String name, int size, SurveyScriptCompiler context,
         boolean addDefaultFormat, int i) {
      this(name, size, context, addDefaultFormat, 1, VARTYPE.UNDEFINED);
   }

   /**
    * a named variable array, filled with missing values (mode 1)
    * or with the values 1..size (mode 2);
    * the default format is set if addDefaultFormat is true
    * @param name
    * @param size
    * @param context
    * @param addDefaultFormat
    * @param i
    */
   QArray(String name, int size, SurveyScriptCompiler context, boolean addDefaultFormat, int i, VARTYPE noFix) {
      super(name, context);
      this.varType = noFix;

      // create the numeric values first:
      values = new NumericValue[size];

      // initMode must be set before resetToDefault fills the slots. With a mode other than 1 or 2
      // every slot stays null.
      initMode = i;

      resetToDefault(); // fill values

      // createDefaultFormat reads values.length, so the array must exist by now.
      if (addDefaultFormat) {
         setSpec(createDefaultFormat());
      } else {
         setSpec((QuestionSpec) null);
      }
   }

   public NumericValue[] getValues() {
      return values;
   }

   @Override
   public final String[] getJsonNames() {
      // Names are 1-based. Export name "q1" with size 2 gives "$Mq1_1" and "$Mq1_2".
      String[] result = new String[size()];

      for (int i = 1; i <= size(); i++) {
         result[i - 1] = "$M" + getExportName() + "_" + i;
      }

      return result;
   }

   @Override
   public final String[] toJsonArray(String text) {
      // Overwrites the current contents with the parsed text before exporting. Missing elements
      // become "".
      setValue(text);

      String[] result = new String[size()];

      for (int i = 0; i < size(); i++) {
         NumericValue element = getValues()[i];

         String value = "";

         if (element.isSet()) {
            value = "" + DECIMAL_FORMAT.format(element.value);
         }

         result[i] = value;
      }

      return result;
   }

   @Override
   public final List<JsonDataEntity> toJsonEntities() {
      List<JsonDataEntity> result = new LinkedList<JsonDataEntity>();

      for (int i = 0; i < size(); i++) {
         NumericValue element = getValues()[i];
         String varname = getExportName() + "_" + (i + 1);
         String value = null;

         // Missing elements are exported with a null value.
         if (element.isSet()) {
            value = "" + DECIMAL_FORMAT.format(element.value);
         }

         result.add(new JsonDataEntity(DATATYPE.m, varname, value));
      }

      return result;
   }

   @Override
   public boolean isValidIndex(int inx) {
      return inx > 0 && inx <= values.length + 1;
   }

   @Override
   public QuestionSpec createDefaultFormat() {
      QuestionSpec format = new QuestionSpec(values.length, 10,
            "#.######",
            DATATYPE.m);

      return format;
   }

   /**
    * write DDL output for one MultiQ
    */
   @Override
   public final OutputFlags exportTo(Colmap map, LineBuffer bw) {
      // A variable without a column mapping writes nothing and returns null.
      FieldSpec placeholder = map.get(name);

      if (placeholder == null) {
         return null;
      }

      final int offset = placeholder.getStart();
      final int length = placeholder.getEnd();
      final int itemcount = placeholder.getCount(); // number of array elements

      bw.addLine("");

      final String varname = MessageReporter.toIdentifier(name);

      // getEnd is used as the length of one element. Start 100, end 4 and count 3 give "= 100 12
      // 4;".
      bw.addLine("MultiQ " + varname + " = " + offset + " " + (itemcount * length) + " " + length + ";");

      if (text != null) {
         String sz = AesDecryptAction.sanitizeText(text.toString());

         bw.addLine(String.format("text=\"%s\";", sz));
      }

      if (title != null) {
         String sz = AesDecryptAction.sanitizeText(title.toString());

         bw.addLine(String.format("title=\"%s\";", sz));
      }

      OutputFlags result = new OutputFlags();

      Map<String, String[]> labelList = result.getValueLabels();
      labelList.put(varname, valueLabels);

      result.getForMeans().add(varname);

      return result;
   }

   /**
    * the value of the element that is set or if not set a missingvalue
    * @param inx integer index from (from 1 to size)
    * @return the actual field if the index is valid, else
    * a missingvalue
    */
   @Override
   public NumericValue getValue(int inx) {
      // A valid index returns the stored object itself, so changes to it change the array. An
      // invalid index returns NumericValue.missing().
      NumericValue ref = NumericValue.missing();
      // index is zero-based, array numbering is specified by the caller, we subtract "1"
      int idx = inx - 1;

      // and the real value:
      if (idx >= 0 && idx < getValues().length) {
         ref = getValues()[idx];
      }

      return ref;
   }

   @Override
   public NumericValue sum() {
      double s = 0;

      for (int i = 0; i < getValues().length; i++) {
         // Missing elements are skipped. With nothing set the result is new NumericValue(0).
         if (getValues()[i].isSet()) {
            s += getValues()[i].value;
         }
      }

      return new NumericValue(s);
   }

   @Override
   public final String formatValue(int index) {
      return "" + getValue(index);
   }

   @Override
   public void setValue(NumericValue v, int index) {
      int idx = index - 1;

      // Indexes are 1-based. An index out of range is ignored without notice.
      if (idx < 0 || idx >= getValues().length) {
         return;
      }

      // Copies into the existing element, so references to it see the new value.
      getValues()[idx].copyFrom(v);
   }

   public void setFirstEmpty(NumericValue v) {
      // Only the first missing slot is filled. If none is missing, v is dropped.
      for (int i = 0; i < getValues().length; i++) {
         if (getValues()[i].isMissing()) {
            getValues()[i].copyFrom(v);

            return;
         }
      }
   }

   @Override
   public boolean contains(NumericValue ref) {
      int iof = indexOf(ref);

      return iof != -1;
   }

   /**
    * the index of the element that contains the numericvalue, along
    * the specified arraylength
    * @param ref
    * @return index of element or -1 if not found
    */
   public int indexOf(NumericValue ref) {
      // Unlike getValue, the result is 0-based. The first match wins.
      int result = -1;

      for (int i = 0; i < getValues().length; i++) {
         if (getValues()[i].equals(ref)) {
            result = i;
            i = getValues().length; // exit loop
         }
      }

      return result;
   }

   @Override
   public boolean containsInRange(NumericValue lower, NumericValue upper) {
      // Both bounds must share their state. A missing lower bound looks for any missing element.
      // Otherwise the range is inclusive and covers set values only.
      if (lower.state != upper.state) {
         return false;
      }

      for (NumericValue test : getValues()) {
         if (lower.isMissing()) {
            if (test.isMissing()) {
               return true;
            }
         } else {
            if (test.isSet() && lower.value <= test.value && test.value <= upper.value) {
               return true;
            }
         }
      }

      return false;
   }

   /**
    * the count of filled values
    * @return
    */
   @Override
   public int countFilled() {
      int result = 0;

      for (int i = 0; i < getValues().length; i++) {
         if (getValues()[i].isSet()) {
            result++;
         }
      }

      return result;
   }

   /**
    * @return the count of all values
    */
   @Override
   public int size() {
      return getValues().length;
   }

   /** the count of an occurence if the value is within the array
    */
   public int countOccurrences(NumericValue ref) {
      int count = 0; // default

      for (int i = 0; i < getValues().length; i++) {
         if (getValues()[i].equals(ref)) {
            count++;
         }
      }

      return count;
   }

   /**
    * @return 1.0 if the array has a duplicate value, else 0.0
    */
   public double hasDuplicate() {
      // Compares set values with equals. Missing elements never count as duplicates.
      List<NumericValue> list = new LinkedList<NumericValue>();

      for (NumericValue element : getValues()) {
         if (element.isSet()) {
            // got element:
            if (list.contains(element)) {
               return 1.0d;
            }

            list.add(element);
         }
      }

      return 0.0d; // no dups
   }

   public LinkedList<NumericValue> getFilledValues() {
      LinkedList<NumericValue> list = new LinkedList<NumericValue>();

      for (NumericValue element : getValues()) {
         if (element.isSet()) {
            list.add(element);
         }
      }

      return list;
   }

   /**
    * the maximum set value of this array
    * @return
    */
   @Override
   public NumericValue max() {
      NumericValue ref, max;

      max = null;

      for (NumericValue element : getValues()) {
         ref = element;

         // Strict comparison: of equal maxima the first one is returned.
         if (ref.isSet() && (max == null || ref.value > max.value)) {
            max = ref;
         }
      }

      return max != null ? max : NumericValue.missing();
   }

   /**
    * returns the index of the maximum value
    * or 0 if all values are "missing"
    * if 2 values are meeting the criteria the
    * lowest index wins
    * @return index of the maximum value from 1 to size
    */
   public int indexOfMax() {
      NumericValue temp;
      int rc = -1;
      double low = Double.NEGATIVE_INFINITY;

      for (int i = 0; i < getValues().length; i++) {
         temp = getValues()[i];

         // rc stays -1 when nothing is set, so the result is 0. Strict > keeps the lowest index on
         // ties.
         if (temp.value > low && temp.isSet()) {
            low = temp.value;
            rc = i;
         }
      }

      return rc + 1;
   }

   /**
    * returns the index of the minimum value
    * or 0 if all values are "missing"
    * if 2 values are meeting the criteria the
    * lowest index wins
    * @return index of the minimum value
    */
   public int indexOfMin() {
      NumericValue temp;
      int rc = -1;
      double low = Double.POSITIVE_INFINITY;

      for (int i = 0; i < getValues().length; i++) {
         temp = getValues()[i];

         // Same rule as indexOfMax: 0 when nothing is set, lowest index on ties.
         if (temp.value < low && temp.isSet()) {
            low = temp.value;
            rc = i;
         }
      }

      return rc + 1;
   }

   @Override
   public final String join() {
      String result = "";

      for (int i = 0; i < getValues().length; i++) {
         result = result.concat(getValues()[i].toString());

         if (i < getValues().length - 1) { // at least one more to come
            result += " ";
         }
      }

      return result;
   }

   @Override
   public final void setValue(String value) {
      // Elements without a token keep their default. Tokens beyond size are ignored. Leading
      // whitespace gives an empty first token and shifts the values by one slot.
      resetToDefault();

      String[] splits = value.split("\\s+");
      int max = Math.min(splits.length, getValues().length);

      for (int i = 0; i < max; i++) {
         getValues()[i].parseValue(splits[i]);
      }
   }

   @Override
   public String toText() {
      String result = join();

      return result;
   }

   @Override
   public String toString() {
      String result = "QArray name: " + name + "; values:";

      for (int i = 0; i < getValues().length; i++) {
         result += "(" + getValues()[i] + ") ";
      }

      return result;
   }

   private void fillDefault() {
      for (int i = 0; i < values.length; i++) {
         values[i] = NumericValue.missing();
      }
   }

   @Override
   public void resetToDefault() {
      // Mode 2 fills 1..size, e.g. size 3 gives 1 2 3. Mode 1 fills missing values.
      if (initMode == 1) {
         fillDefault();
      } else if (initMode == 2) {
         for (int i = 0; i < getValues().length; i++) {
            getValues()[i] = new NumericValue(i + 1);
         }
      }
   }

   public void shuffle() {
      // copy the fields to a temp array
      NumericValue[] fhs = new NumericValue[getValues().length];
      // fhs[0..countFilled] holds exactly the elements not yet placed. Each drawn slot is refilled
      // from the last unused one.
      int countFilled = fhs.length;

      for (int i = 0; i < fhs.length; i++) {
         fhs[i] = getValues()[i];
      }

      for (int i = 0; i < getValues().length; i++) {
         // select a random value
         int nr = AesDecryptAction.randomInt(0, --countFilled);

         // copy to table
         getValues()[i] = fhs[nr];

         // move the last unused value into the gap
         fhs[nr] = fhs[countFilled];
      }
   }// end shuffle

   /**
    * Returns the stored element objects, not copies, in their array order.
    */
   private NumericValue[] filledOnly() {
      // copy the set fields to a temporary list
      int countFilled = 0;
      int index = 0;

      for (int i = 0; i < getValues().length; i++) {
         if (getValues()[i].isSet()) {
            countFilled++;
         }
      }

      NumericValue[] fhs = new NumericValue[countFilled];

      for (int i = 0; i < getValues().length; i++) {
         if (getValues()[i].isSet()) {
            fhs[index++] = getValues()[i];
         }
      }

      return fhs;
   }

   public void removeValue(NumericValue val) {
      for (int i = 0; i < getValues().length; i++) {
         // Every element equal to val is set missing, not just the first.
         if (getValues()[i].equals(val)) {
            getValues()[i].setMissing();
         }
      }
   }

   public void removeDuplicates() {
      if (getValues() == null) {
         return;
      }

      List<NumericValue> filled = new LinkedList<NumericValue>();

      // The first occurrence is kept. Later equal elements are set missing in place.
      for (int i = 0; i < getValues().length; i++) {
         if (getValues()[i].isSet()) {
            NumericValue val = getValues()[i];

            if (filled.contains(val)) {
               val.setMissing();
            } else {
               filled.add(val);
            }
         }
      }
   }

   /**
    * Op 1 packs set values to the front and op 2 to the back. Set at positions 2 and 4 of 5: op 1
    * gives a b - - -, op 2 gives - - - a b. Other ops change nothing.
    */
   public void applyOp(int op) {
      if (op == 1) {
         QArray arr = this;

         if (arr.getValues() != null) {
            // fillDefault replaces the slots instead of clearing the stored objects, so fillOnly
            // still holds the old values when they are copied back.
            NumericValue[] fillOnly = arr.filledOnly();

            // 1. erase all values:
            arr.fillDefault();

            // 2. copyback the LocalSet fields to the start position
            for (int i = 0; i < fillOnly.length; i++) {
               arr.getValues()[i].copyFrom(fillOnly[i]);
            }
         }
      } else if (op == 2) {
         QArray arr = this;
         NumericValue[] arrFields = arr.getValues();

         if (arrFields != null) {
            NumericValue[] fillOnly = arr.filledOnly();

            // 1. empty the local array
            arr.fillDefault();

            // 2. copyback the LocalSet fields to the last position
            for (int i = 0; i < fillOnly.length; i++) {
               arrFields[arrFields.length - fillOnly.length + i].copyFrom(fillOnly[i]);
            }
         }
      }
   }

   public void rotate(int count) {
      // Rotates left once per count. [1,2,3] with count 1 gives [2,3,1]. A count of 0 or less
      // changes nothing.
      for (int i = count; i > 0; i--) {
         NumericValue save = getValues()[0];

         for (int j = 1; j < getValues().length; j++) {
            getValues()[j - 1] = getValues()[j];
         }

         getValues()[getValues().length - 1] = save;
      }
   }

   /**
    * load from a list of variables
    * @param arrays
    * @param move whether the copied values are collected
    */
   public void loadFrom(List<Variable> arrays, boolean move) {
      List<NumericValue> marked = !move ? null : new LinkedList<NumericValue>();
      int inx = 0;

      // Every slot is cleared first. Slots the sources don't reach stay missing.
      fillDefault();

      for (Variable v : arrays) {
         if (inx == getValues().length) {
            break;
         }

         if (v.isRequired()) {
            if (v instanceof IndexedVariable) {
               v = ((IndexedVariable) v).selectCurrent();
            }

            // A required variable must be a QArray after selectCurrent, or this cast throws
            // ClassCastException.
            QArray arr = (QArray) v;
            NumericValue[] values = arr.getValues();

            for (int i = 0; i < values.length; i++) {
               if (values[i].isSet()) {
                  // add if set
                  boolean b = true;

                  if (move) {
                     b = marked.add(new NumericValue(values[i]));
                  }

                  if (b) {
                     setValue(values[i], inx + 1);
                  }
               }

               // The position moves on for missing elements too, which leaves those slots missing.
               inx++;

               if (inx == getValues().length) {
                  break;
               }
            }
            continue;
         }

         NumericValue value;

         // A non-required variable takes a single slot, holding its sum.
         if ((value = v.sum()).isSet()) {
            boolean b = true;

            if (move) {
               b = marked.add(new NumericValue(value));
            }

            if (b) {
               setValue(value, inx + 1);
            }
         }

         inx++;
      }
   }
}// end class QArray
