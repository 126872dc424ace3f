/*
 * Abstract base for question variables addressed by an integer index; it always reports itself as
 * required and leaves formatting, setting and index checking to subclasses.
 */
package quabedex.base;

abstract class IndexedVariable2 extends Question {

    IndexedVariable2(String name, SurveyScriptCompiler context) {
        super(name, context);
    }

    @Override
    public boolean isRequired() {
        return true;
    }

    public abstract String formatValue(int index);

    public abstract void setValue(NumericValue value, int index);

    public abstract boolean isValidIndex(int index);
}// end IndexedVariable2
