package quabedex.base.json.export;

import quabedex.base.TableCell;
import quabedex.base.enums.LABELTYPE;

/**
 * Json-Implementation for {@link TableCell}.
 */
public class JsonTextLabel extends JsonLabelEntity {

    /**
     * Crea el objecto.
     */
    public JsonTextLabel(TableCell cell, boolean noHTML) {
        super(cell, noHTML);
        // The type is set after the superclass constructor, so this value wins.
        this.type = LABELTYPE.text;
    }
}
