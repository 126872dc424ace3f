/*
 * Describes a numeric answer format with digit bounds, a value range and an optional special value
 * that skips the range and digit checks. The constructor turns the bounds into a DecimalFormat
 * pattern with US symbols and registers the error text with the compiler under name + "_on".
 * isValid parses the string, reformats it through that pattern, checks the range and then counts
 * the digits of the original string. getWidth gives the column width such a value needs.
 */
package quabedex.base;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public final class NumFormat implements Named
{
    private String name;
    private int[] bounds;
    private BaseText onName;
    private double min;
    private double max;
    private boolean allowSpecial;
    private double specialValue;
    private DecimalFormat decimalFormat;
    private DecimalFormatSymbols decimalSymbols;
    private SurveyScriptCompiler owner;
    
    NumFormat(final String name, final int[] bounds, final double min, final double max, final String onName, final boolean allowSpecial, final double specialValue, final SurveyScriptCompiler owner)
    {
        this.name = name;
        this.min = min;
        this.max = max;
        this.owner = owner;
        this.bounds = bounds;
        this.allowSpecial = allowSpecial;
        this.specialValue = specialValue;
        // bounds: min/max integer digits, min/max fraction digits
        String decimalPlaces = "";
        // Example: bounds {2,4,1,3} give the integer part "00" and the fraction ".0##", so the
        // pattern is "00.0##". With bounds[0]=0 the integer part becomes "#".
        for (int i = 0; i < this.bounds[0]; ++i) {
            decimalPlaces = decimalPlaces + "0";
        }
        if (decimalPlaces.length() == 0) {
            decimalPlaces = "#";
        }
        String fractionPlaces = "";
        if (this.bounds[3] > 0) {
            fractionPlaces = ".";
            for (int j = 0; j < this.bounds[2]; ++j) {
                fractionPlaces = fractionPlaces + "0";
            }
            for (int j = this.bounds[2]; j < this.bounds[3]; ++j) {
                fractionPlaces = fractionPlaces + "#";
            }
            if (fractionPlaces.length() == 1) {
                fractionPlaces = ".#";
            }
        }
        decimalFormat = new DecimalFormat(decimalPlaces + fractionPlaces);
        // US symbols fix the decimal separator to a point, which the regular expression in isValid
        // expects.
        decimalSymbols = new DecimalFormatSymbols(Locale.US);
        decimalFormat.setDecimalFormatSymbols(decimalSymbols);
        this.onName = this.owner.addEntry(this.name + "_on", onName);
      }
    
    @Override
    public final String getName()
    {
        return name;
    }
    
    public final String getOnName()
    {
        return onName.toString();
    }
    
    public final boolean isValid(String value)
    {
        String value2;
        try
        {
            // The range check applies to the value after rounding through the pattern; for
            // example, pattern "0.#" turns "2.96" into "3". Text that does not parse as a double
            // is rejected here.
            value2 = decimalFormat.format(Double.parseDouble(value));
        }
        catch (NumberFormatException e)
        {
            return false;
        }
        // Formatted output with any other characters, such as the infinity or NaN symbols, is
        // rejected.
        if (!value2.matches("[+-]?\\d+\\.?\\d*"))
        {
            return false;
        }
        boolean negative = value2.matches("[+-].*");
        double numericValue = Double.parseDouble(value2);
        // The special value is accepted before the range and digit checks, so it may lie outside
        // min to max.
        if (allowSpecial && numericValue == specialValue)
        {
            return true;
        }
        if (numericValue < min || numericValue > max)
        {
            return false;
        }
        // Digits are counted on the raw input, not the formatted value. "12.50" has 2 digits
        // before the point and 2 after. "-12" counts 3 characters, less 1 for the sign detected in
        // the formatted text, giving 2.
        int degitsBefore = value.length();
        int digitsAfter = 0;
        if (value.contains("."))
        {
            final String[] split = value.split("\\.");
            degitsBefore = split[0].length();
            if (split.length > 1)
            {
                digitsAfter = split[1].length();
            }
        }
        if (negative)
        {
            --degitsBefore;
        }
        if (degitsBefore < bounds[0] || degitsBefore > bounds[1])
        {
            return false;
        }
        if (digitsAfter < bounds[2] || digitsAfter > bounds[3])
        {
            return false;
        }
        return true;
    }
    
    public final int[] getBounds()
    {
        return bounds;
    }
    
    public final int getMinDecimals()
    {
        return bounds[2];
    }
    
    public final int getMaxDecimals()
    {
        return bounds[3];
    }
    
    public final int getMinDigits()
    {
        return bounds[0];
    }
    
    public final int getMaxDigits()
    {
        return bounds[1];
    }
    
    public final boolean hasDecimals()
    {
        return bounds[3] > 0;
    }
    
    public final int getWidth()
    {
        // Example: bounds {1,3,0,2} with min -10 give 3+2, plus 1 for the point and 1 for the
        // sign, which is 7. A special value widens this if its "#0.#" form is longer.
        int length = bounds[1] + bounds[3];
        if (hasDecimals())
        {
            ++length;
        }
        if (min < 0.0)
        {
            ++length;
        }
        if (allowSpecial)
        {
            final DecimalFormat df = new DecimalFormat("#0.#");
            final int length2 = df.format(specialValue).length();
            length = ((length < length2) ? length2 : length);
        }
        return length;
    }
    
    public final DecimalFormat getFormat()
    {
        return decimalFormat;
    }
    
    public final String format2(final NumericValue value)
    {
        decimalSymbols.setDecimalSeparator('.');
        String s = "";
        // An unset value formats as the empty string.
        if (value.isSet())
        {
            s = decimalFormat.format(value.value);
        }
        return s;
    }
    
    public final double getMin()
    {
        return min;
    }
    
    public final double getMax()
    {
        return max;
    }
    
    public final boolean hasSpecial()
    {
        return allowSpecial;
    }
    
    public final double getSpecialValue()
    {
        return specialValue;
    }
}
