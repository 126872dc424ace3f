/*
 * Pairs a numeric value with its display text and a validity flag under a key. The value object is
 * created once and changed in place by copying, and updateValue refreshes the display through a
 * NumFormat only when the value actually changes.
 */
package quabedex.base;

public final class QuestionValue implements Named
    
{
	private String key;
	private String display;
	public NumericValue value;
	public boolean valid;


	public QuestionValue(String key)
	{
		this.key=key;
		display="";
		valid=true;
		value=new NumericValue();
	}
	
    @Override
    public final String getName()
    {
        return key;
    }
    
    public final void setValue(NumericValue value1)
    {
    	value.copyFrom(value1);
    }
    
    public final void updateValue(NumericValue value1, NumFormat nf)
    {
    	// An unchanged value keeps any display text set earlier, including one set through
    	// setDisplay.
    	if (!value.equals(value1))
    	{
    		setValue(value1);
    		display=nf.format2(value);
    	}
    }
    
	public final String formatValue(NumFormat nf)
    {
    	display=nf.format2(value);
    	return display;
    }    
    
    public final void setDisplay(String s)
    {
    	display=s;
    }	
	
}
