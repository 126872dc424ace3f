package quabedex.base.json.export;

import quabedex.base.SplitColumn;
import quabedex.base.enums.LABELTYPE;

/**
 * Class for export/import to json format
 */
@SuppressWarnings("unused")
public class JsonLabelSplit extends JsonLabelEntity 
{
	
    /**
     * Constructor used for export
     * 
     * @param source Source object
     */
	public JsonLabelSplit(SplitColumn source, boolean formatted) 
	{
		super(source, formatted);
		this.type = LABELTYPE.split;
		this.splitcolumn = true;
		// Clears the flags set by the superclass so split entries never carry them.
		this.isAlways    = null;
		this.isRandom    = null;
		this.isSingle    = null;
	}
}
