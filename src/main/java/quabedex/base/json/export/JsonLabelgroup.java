package quabedex.base.json.export;

import java.util.LinkedList;
import java.util.List;

import quabedex.base.Element2;
import quabedex.base.ValueLabelGroup;
import quabedex.base.SplitColumn;
import quabedex.base.TableCell;
import quabedex.base.enums.LABELTYPE;
import quabedex.base.ScriptSource;
import quabedex.base.IndexedVariable3;

/**
 * Class for export/import to json format
 * 
 */
@SuppressWarnings("unused")
public class JsonLabelgroup extends JsonLabelEntity 
{
    protected List<JsonLabelEntity> labelgroup;
    
    /**
     * Constructor used for export
     * 
     * @param source Source object
     */
	private JsonLabelgroup(ValueLabelGroup source, boolean formatted)
	{
		super(source, formatted);
		this.type = LABELTYPE.group;
		this.maxLabelLength = source.getWidth();
		this.labelgroup     = new LinkedList<>();

		collectEntries(source, this.labelgroup, formatted);
		
		// An empty group list is set to null so it is left out of the output.
		if (this.labelgroup.isEmpty())
		    this.labelgroup= null;
		
		ScriptSource s = source.getLabelSource();
		if (s != null)
			this.sortTemplate = s.getName();
	}

    /**
     * collects the label entities of a group
     * 
     * @param column        - the source object, nothing is done if null
     * @param collector     - where the result is appended, nothing is done if null
     * @param formatted     - formatted or not
     */
    public static void collectEntries(ValueLabelGroup column, List<JsonLabelEntity> collector, boolean formatted)
    {
        if (column == null || collector == null)
            return;
        
        // entries are collected first and appended to the collector at the end
        List<JsonLabelEntity> newItems = new LinkedList<>();

        // Formatted export reads getItems(false); unformatted export collects with an
        // Integer.MAX_VALUE limit.
        List<Element2> children = formatted ? column.getItems(false) : column.collectItems(false, Integer.MAX_VALUE);
        for (Element2 child : children)
        {
            switch(child.getType())
            {
            case 4:
                newItems.add(new JsonLabelSplit((SplitColumn)child, formatted));
                break;
            case 1:
                newItems.add(new JsonLabelgroup((ValueLabelGroup)child, formatted));
                break;
            case 3:
                newItems.add(new JsonTextLabel((TableCell)child, formatted));
                break;
            case 2:
                // Value labels take the width of the enclosing group, not their own.
                newItems.add(new JsonValueLabel((IndexedVariable3)child, column.getWidth(), formatted));
                break;
            // Children with any other type code are skipped.
            default:
                break;
            }
        }
        collector.addAll(newItems);
    }    
}
