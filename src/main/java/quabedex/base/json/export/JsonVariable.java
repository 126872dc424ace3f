package quabedex.base.json.export;

import quabedex.base.Question;
import quabedex.base.Variable.VARTYPE;
import quabedex.base.enums.QTYPE;

/**
 * Class for export/import to json format
 * Script variable: a group, an array or a computed variable
 */
public class JsonVariable extends JsonQElement
{
    /**
     * Constructor used for export
     * 
     * @param question the variable
     * @param formatted true for the formatted texts
     */
    public JsonVariable(Question question, boolean formatted)
    {
        super(question, formatted);
        if (question.getVarType() == VARTYPE.GROUP)
            this.type = QTYPE.group;
        else if (question.isMultiValued())
            this.type = QTYPE.array;
        else
            this.type = QTYPE.compute;
    }
}
