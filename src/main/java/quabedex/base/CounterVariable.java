/*
 * A question variable that holds a plain integer counter, starting at 0 and changed by increment,
 * setCounter or text assignment.
 */
package quabedex.base;

public final class CounterVariable extends Question
{

    private int counter;

    CounterVariable(String name, SurveyScriptCompiler compiler)
    {
        super(name, compiler);
        // A counter has no answer spec and no increment factory.
        setSpec(null);
        setVarIncFactory(null);
    }
    
    @Override
    public final NumericValue getValue()
    {
        return new NumericValue(counter);
    }
    
    @Override
    public final String getValueString()
    {
        // The text form uses the inherited DECIMAL_FORMAT, while getValue wraps the same integer
        // as a NumericValue.
        return DECIMAL_FORMAT.format(counter);
    }
    
    @Override
    public final void setValue(String text)
    {
        counter = AesDecryptAction.parseIntSafe(text);
    }

    @Override
    public final void resetToDefault()
    {
        counter = 0;
    }

    public final void increment()
    {
        counter++;
    }

    public final void setCounter(int counter)
    {
        this.counter = counter;
    }
    
}
