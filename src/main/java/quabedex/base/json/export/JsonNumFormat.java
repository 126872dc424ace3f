package quabedex.base.json.export;

/**
 * Class for export/import to json format
 */
public class JsonNumFormat 
{
    public int minDecimals, maxDecimals, minPreDecimals, maxPreDecimals;
    public double from, to;
    /**
     * nA is boxed so it can be absent; the other numbers are always written.
     */
    public Double nA;
	public String validationMessage;
}
