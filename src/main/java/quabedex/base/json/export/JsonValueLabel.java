package quabedex.base.json.export;

import quabedex.base.IndexedVariable3;
import quabedex.base.enums.LABELTYPE;

/**
 * Json-Implementation for a value label ({@link IndexedVariable3}).
 */
public class JsonValueLabel extends JsonLabelEntity {

    /**
     * @param label the value label
     * @param width width of the label column, the longest label text allowed
     * @param formatted true for the formatted text
     */
    public JsonValueLabel(IndexedVariable3 label, int width, boolean formatted) {
        super(label, formatted);
        this.type = LABELTYPE.value;
        this.labelvalue = label.getIndex();
        this.maxLabelLength = width > 0 ? width : null;
        this.hasOpen = label.isOpen() ? true : null;
    }
}
