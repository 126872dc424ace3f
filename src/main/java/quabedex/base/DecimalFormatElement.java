package quabedex.base;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

import quabedex.base.tokenizer.Token;

final class DecimalFormatElement extends Question {
   private DecimalFormat format = null;
   private Variable variable = null;

   DecimalFormatElement(final String name, final Token[] valueTokens, final SurveyScriptCompiler compiler) {
      super(name, compiler);
      format = null;
      if (valueTokens.length == 3 && valueTokens[1].isSymbol(",")) {
         variable = compiler.getVariable(valueTokens[0].getText());
         format = new DecimalFormat(valueTokens[2].getText());
      }
      if (compiler.getLogger().isDebug() && format == null)
         compiler.getLogger().reportError("invalid decimal format: " + this.name);
      initialize((Constant) null);
   }


   @Override
   public final String formatValue() {
      final DecimalFormatSymbols symbols = new DecimalFormatSymbols();
      symbols.setDecimalSeparator(settings.getDecimalSeparator());
      symbols.setGroupingSeparator(settings.getGroupingSeparator());
      format.setDecimalFormatSymbols(symbols);
      return format.format(variable.getValue().value);
   }


   @Override
   public final NumericValue getValue() {
      return new NumericValue(variable.getValue());
   }


   @Override
   public final int getPosition() {
      return variable.getColumnCount();
   }


   @Override
   public final NumericValue getDisplayValue() {
      return this.getValue();
   }
}
