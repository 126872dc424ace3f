/*
 * A double paired with a VARSTATE, used as a number that may be absent. Missing means state
 * missing with value 0; empty text or "m" parses to it and toString prints "m", so missing values
 * survive a print-and-parse cycle. equals needs equal states and values within 0.001. compareValue
 * sorts unset values after set ones.
 */
package quabedex.base;

import quabedex.base.enums.VARSTATE;
import quabedex.base.misc.DataUtils;

public final class NumericValue implements Comparable {
    
    public double value;
    public VARSTATE state;
    
    public NumericValue() {
        state = VARSTATE.set;
    }

    public NumericValue(double val) {
        state = VARSTATE.set;
        value = val;
    }

    public NumericValue(double val, VARSTATE vs) {
        value = 0;
        state = vs;
    }

    public NumericValue(String val) {
        parseValue(val);
    }

    public NumericValue(NumericValue w) {
        this.copyFrom(w);
    }

    public static NumericValue missing() {
        return new NumericValue(0, VARSTATE.missing);
    }

    public final void copyFrom(NumericValue w) {
        value = w.value;
        state = w.state;
    }

    public final void parseValue(String text) {
        state = VARSTATE.missing;
        value = 0;
        // "m" is the same marker that toString writes for a missing value.
        if (DataUtils.isAnyEmpty(text) || text.equals("m")) {
            return;
        }
        // e.g. "3.5" gives set 3.5, while "abc" leaves state missing and value 0.
        try {
            value = Double.parseDouble(text);
            state = VARSTATE.set;
        } catch (NumberFormatException ex) {
        }
    }

    public final boolean isSet() {
        return state == VARSTATE.set;
    }

    /**
     * A value that is not set never equals any number, including 0.
     */
    public final boolean equalsValue(double value2) {
        if (!isSet()) {
            return false;
        }
        return value2 == value;
    }

    public final boolean isMissing() {
        return state == VARSTATE.missing;
    }

    public final int compareValue(NumericValue w) {
        // A null or unset argument gives -1 before this value is looked at; e.g. set 5 against
        // missing gives -1, and missing against set 2 gives 1.
        if (w == null || !w.isSet()) {
            return -1;
        }
        if (!isSet()) {
            return 1;
        }
        if (value == w.value) {
            return 0;
        }
        return value < w.value ? -1 : 1;
    }

    public final void setMissing() {
        value = 0;
        state = VARSTATE.missing;
    }

    @Override
    public final String toString() {
        switch (state) {
            case missing:
                return "m";
            case set: {
                return Variable.DECIMAL_FORMAT.format(this.value);
            }
        }
        // States other than set and missing are also formatted as numbers.
        return Variable.DECIMAL_FORMAT.format(this.value);
    }
    
    @Override
    public final boolean equals(Object other) {
        if (! (other instanceof NumericValue))
            return false;
        final NumericValue v = (NumericValue) other;
        if (v.state != state)
            return false;
        // Tolerance example: 1.0 and 1.0005 are equal, but 1.0 and 1.002 are not.
        final double delta = Math.abs(value - v.value);
        return (delta < 0.001);
    }
    
    @Override
    public final int compareTo(Object obj) {
        // Any argument that is not a NumericValue fails the cast with ClassCastException.
        return compareValue((NumericValue)obj);
    }
}
