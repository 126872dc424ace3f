/*
 * Turns a numeric variable into display text using a DecimalFormat pattern, with the separators
 * taken from the current context each time it is read. The value and the column count come
 * straight from the referenced variable.
 */
package quabedex.base;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

import quabedex.base.tokenizer.Token;

final class DecimalFormatElement extends Question {
   private DecimalFormat format = null;
   private Variable variable = null;

   /**
    * Expects exactly three value tokens: a variable name, a comma and a pattern. With any other
    * shape, format and variable are left null.
    */
   DecimalFormatElement(final String name, final Token[] valueTokens, final SurveyScriptCompiler compiler) {
      super(name, compiler);
      format = null;
      if (valueTokens.length == 3 && valueTokens[1].equalsText(",")) {
         variable = compiler.getVariable(valueTokens[0].getText());
         format = new DecimalFormat(valueTokens[2].getText());
      }
      // An invalid shape is reported only when the logger is in debug mode.
      if (compiler.getLogger().isDebug() && format == null)
         compiler.getLogger().reportError("invalid decimal format: " + this.name);
      // The element has no constant value of its own, because its value always comes from the
      // variable.
      setConstant((Constant) null);
   }


   @Override
   public final String getValueString() {
      final DecimalFormatSymbols symbols = new DecimalFormatSymbols();
      // The separators are set on every call, so the output follows whatever the context currently
      // holds rather than the JVM locale.
      symbols.setDecimalSeparator(context.getDecimalSeparator());
      symbols.setGroupingSeparator(context.getGroupingSeparator());
      format.setDecimalFormatSymbols(symbols);
      // Formats the raw numeric value held in the variable's NumericValue.
      return format.format(variable.getValue().value);
   }


   @Override
   public final NumericValue getValue() {
      // Returns a new NumericValue built from the variable's value on each call.
      return new NumericValue(variable.getValue());
   }


   @Override
   public final int getColumnCount() {
      // Reports the same number of columns as the referenced variable.
      return variable.getColumnCount();
   }


}
