package quabedex.base;

/**
 * stores a literal text, either as result of a series of text concatenations,
 * or as a text literal specified in the qscript file
 *
 */
public final class StringValue extends BaseText
{

	private String value;

	/**
	 * creates a new text value instance
	 * @param name an optional name
	 * @param value the value
	 */
	public StringValue( String name, String value)
	{
		super(name);
		// The value may be null, and getBody() and toString() then return null.
		this.value = value;
	}

	/**
	 * returns the text body
	 * @return the text string
	 */
	@Override
	public final String getBody()
	{
		 return (value);
	}

	/**
	 * returns a string representation of the variable
	 * @return the text value
	 */
	@Override
	public final String toString()
	{
		 return(value);
	}

	/**
	 * receives a string value from the host and applies it to the variable
	 * @param value2 a string representation of the value
	 * @param survey used to access the survey configuration
	 */
	@Override
	public final void applyAnswer( String value2, SurveyScriptCompiler survey)
	{
		// The host value replaces the text as given, and survey is not used.
		this.value = value2;
	}	
}
