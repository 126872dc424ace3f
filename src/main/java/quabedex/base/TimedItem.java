package quabedex.base;

import java.util.Date;

/**
 * Item for timing measurements
 * 
 */
final class TimedItem extends DateVariable {

    /**
     * Constructor
     * 
     * @param name
     *            name
     * @param isDate
     *            ignored
     * @param compiler
     *            target
     */
    TimedItem(final String name, final boolean isDate,
        final SurveyScriptCompiler compiler) {
        // The isDate argument is ignored; the base class always receives true.
        super(name, true, compiler);
        setConstant(new Constant(1, 15, "0"));
    }

    /** {@inheritDoc} */
    @Override
    protected final void setToToday() {
        // Stores the current time in milliseconds since the epoch.
        value = new Date().getTime();
    }

}
