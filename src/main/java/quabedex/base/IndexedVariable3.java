package quabedex.base;

/**
 * represents a single choice of a simple variable question
 *
 */
public final class IndexedVariable3 extends Element2 {

    private int index;
    private BaseText exportLabel;

    IndexedVariable3(int aIndex, String aText, Element2 parentElement, SurveyScriptCompiler compiler, boolean addKey) {
        super(parentElement, aText);
        elementType = 2;
        index = aIndex;
        if (addKey) {
            key = String.valueOf(index);
        }
        initText(aText, compiler);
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
        output.addLine(prefix + index + " \"" + AesDecryptAction.sanitizeText(getLabel2().toString()) + "\"");
    }

    @Override
    public final int applyFilter(Expression e) {
        super.applyFilter(e);
        if (active) {
            active = false;
            if (e != null) {
                // evaluate the expression with a fake value specified by the index
                active = e.evaluateWith(new NumericValue(index));
                active |= forceActive;
            } else {
                active = true;
            }
        }
        return (active ? 1 : 0);
    }

    /**
     * return the choice number
     *
     * @return the response code that needs to be set to activate this choice
     */
    public final int getIndex() {
        return index;
    }

    @Override
    protected final String getKeyName() {
        String r = owner.getKeyBase();
        return r.concat("_vl_" + index);
    }

    public final void setExportLabel(String newLabel, SurveyScriptCompiler compiler) {
        if (newLabel != null) {
            exportLabel = compiler.addEntry("exportlabel." + getKeyName(), newLabel);
            exportLabel.setEnabled(true);
        }
    }

    public final BaseText getLabel2() {
        if (exportLabel != null) {
            return exportLabel;
        }
        return text;
    }
}
