package quabedex.base;

/**
 * Small container that holds a value together with a sequence number.
 * 
 */
final class IndexedValue {
    /** The value. */
    private Object value;

    /** The sequence number. */
    private int index;

    /**
     * Constructor.
     * 
     * @param current
     *            The current value of the variable
     * @param n
     *            The position in the set of submitted values
     */
    IndexedValue(final Object current, final int n) {
        // Pairs a value with its position n among the submitted values; no setter changes either
        // one after construction.
        value = current;
        index = n;
    }

    /**
     * Getter for the value.
     * 
     * @return The value
     */
    public Object getValue() {
        return value;
    }

    /**
     * Getter for the sequence number.
     * 
     * @return The sequence number
     */
    public int getIndex() {
        return index;
    }
}
