/*
 * Base class for exported labels. Both constructors pass a label text, a condition and the element
 * text to applyLabelData, which fills labeltext and filter and tries to parse the element text as
 * a JSON map. Text that fails to parse is kept raw, with jsonError set. Subclasses then set type
 * and their own attributes.
 */
package quabedex.base.json.export;

import com.google.gson.JsonSyntaxException;

import java.util.Map;

import quabedex.base.Expression;
import quabedex.base.Element2;
import quabedex.base.GroupItem;
import quabedex.base.BaseText;
import quabedex.base.enums.LABELTYPE;
import quabedex.base.misc.DataUtils;

/**
 * Class for export/import to json format
 */
@SuppressWarnings("unused")
public abstract class JsonLabelEntity
{
    /**
     * Parsed element text; null when that text is empty or not valid JSON.
     */
    protected Map<String, Object> json;
    /**
     * True only after a parse failure, otherwise null.
     */
    protected Boolean jsonError;
    protected String jsonString;

    protected String labeltext;
    protected LABELTYPE type;
    protected String filter;
    protected String sortId;
    protected String displayValue;
    
    // attributes
    protected Boolean isElse;
    protected Boolean isAlways;
    protected Boolean isRandom;
    protected Boolean isSingle;
    protected Boolean splitcolumn;
    protected Integer maxLabelLength;
    protected Boolean hasOpen;
    protected Integer labelvalue;
    protected JsonNumFormat numFormat;
    protected String sortTemplate;

    /**
     * Constructor used for export
     * 
     * @param source Source object
     */
    public JsonLabelEntity(Element2 source, boolean formatted)
    {
        super();

        // A null source leaves every field null.
        if (source == null)
            return;
        
        // Line breaks in the element text are collapsed to single spaces and the text is trimmed
        // before parsing.
        applyLabelData(source.getBaseText(), source.getCondition(), source.getText(formatted).replaceAll("[\\r\\n]+", " ").trim(), formatted);
        // False is stored as null, so only set flags carry a value.
        this.isAlways = source.isAlways() ? true : null;
        this.isRandom = source.isRandom() ? true : null;
        this.isSingle = source.isExclusive() ? true : null;

        this.sortId = source.getLabel();
        // Blank sort ids such as "  " are stored as null.
        if (this.sortId == null || this.sortId.trim().isEmpty())
            this.sortId = null;
    }

    /**
     * Constructor used for export
     * 
     * @param source Source object
     */
    public JsonLabelEntity(GroupItem source, boolean formatted)
    {
        super();

        // A GroupItem gets only label text, filter and JSON content; the boolean flags and sortId
        // stay null.
        applyLabelData(source.getNameMeasure(), source.getCondition(), source.getJsonText(formatted).replaceAll("[\\r\\n]+", " ").trim(), formatted);
    }

    /**
     * called by all constructors
     */
    private void applyLabelData(BaseText nameOrMeasure, Expression condition, String jsonString, boolean formatted)
    {
        if (nameOrMeasure != null)
        {
            String text = nameOrMeasure.getFormatted(formatted, true).replaceAll("[\\r\\n]+", " ").trim();
            // A text that is blank after trimming becomes null; a null nameOrMeasure leaves
            // labeltext untouched.
            this.labeltext = text.length() > 0 ? text : null;
        }

        if (condition != null)
            this.filter = condition.getTextWithoutChangepbar();

        // Empty text skips parsing, so json, jsonError and jsonString all stay null.
        if (jsonString.length() > 0)
        {
            try
            {
                this.json = DataUtils.fromJson(jsonString, Map.class);
            }
            catch (JsonSyntaxException je)
            {
                // Only JsonSyntaxException is caught; other exceptions from the parse propagate to
                // the constructor's caller.
                this.jsonError  = true;
                this.jsonString = jsonString;
            }
        }
    }
}
