package quabedex.base;

import java.util.LinkedList;

/**
 * This class represents a split column item
 *
 */
public final class SplitColumn extends Element2 {

    /**
     * Groups check type 4 to copy and write this as splitcolumn.
     */
    SplitColumn() {
        type = 4; // split column
    }

    @Override
    protected final String getTypeName() {
        return null;
    }

    @Override
    public final void export(LinkedList<NamedExpression> expressions) {
    }

}
