/*
 * Models one numbered choice of a variable question as a grid item. Its index serves as the key,
 * as the value the filter is tested with, and as part of the generated type name. An optional
 * export label, registered with the compiler under "exportlabel." plus that type name, replaces
 * the plain text in write output and in getLabel2. The copy constructor assigns the source's text
 * and export label references rather than building new ones.
 */
package quabedex.base;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * represents a single choice of a simple variable question
 *
 */
public final class IndexedVariable3 extends GridItem {

    private int index;
    private BaseText exportLabel;

    IndexedVariable3(int aIndex, String aText, Element2 parentElement, SurveyScriptCompiler compiler, boolean addKey) {
        super(parentElement, aText);
        type = 2;
        index = aIndex;
        setIndex(aIndex);
        // Without addKey the key stays whatever the GridItem constructor left.
        if (addKey) {
            key = String.valueOf(index);
        }
        setText(aText, compiler);
    }

    /**
     * copy constructor
     */
    IndexedVariable3(IndexedVariable3 copy, Element2 newParent) {
        super(newParent, copy);
        index = copy.index;
        text = copy.text;
        exportLabel = copy.exportLabel;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append('(').append(index).append(')').append(' ').append(text);
        return sb.toString();
    }

    @Override
    public final void write(LineBuffer output, String prefix) {
        // The label is the export label when set, otherwise the text; e.g. index 3 with label Yes
        // writes the prefix followed by 3 "Yes".
        output.addLine(prefix + index + " \"" + AesDecryptAction.sanitizeText(getLabel2().toString()) + "\"");
    }

    @Override
    public final int checkFilter(Expression e) {
        // The superclass decides conditionMet first; only a choice that passed it is then tested
        // against the expression.
        super.checkFilter(e);
        if (conditionMet) {
            conditionMet = false;
            if (e != null) {
                // evaluate the expression with a fake value specified by the index
                conditionMet = e.evaluateWith(new NumericValue(index));
                // A forced choice stays included even when the expression is false.
                conditionMet |= forced;
            } else {
                conditionMet = true;
            }
        }
        return (conditionMet ? 1 : 0);
    }

    @Override
    protected final String getTypeName() {
        // Example: owner named Q1 and index 3 give "Q1_vl_3"; without an owner the qualified name
        // is used instead.
        String r = owner != null ? owner.getName() : getQualifiedName();
        return r.concat("_vl_" + index);
    }

    public final void setExportLabel(String newLabel, SurveyScriptCompiler compiler) {
        if (newLabel != null) {
            exportLabel = compiler.addEntry("exportlabel." + getTypeName(), newLabel);
            exportLabel.setEnabled(true);
        }
    }

    /**
     * @return the texts of the choice: "text" and, if set, "exportlabel"
     */
    public final Map<String, String> getTexts() {
        Map<String, String> texts = new LinkedHashMap<>();
        texts.put("text", text == null ? "" : text.toString());
        if (exportLabel != null) {
            texts.put("exportlabel", exportLabel.toString());
        }
        return texts;
    }

    public final BaseText getLabel2() {
        if (exportLabel != null) {
            return exportLabel;
        }
        return text;
    }
}
