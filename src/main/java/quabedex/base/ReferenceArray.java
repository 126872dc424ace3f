/*
 * Keeps a set of existing question cells under the numbers they were registered with and gives
 * them new consecutive positions starting at 1, in the order addCell first sees each number.
 * `positions` turns a position into that number and `cells` turns the number into the cell, so
 * methods that take an index pass through both maps. Methods that go over `cells.values()` instead
 * follow HashMap order, not position order. When `nested` is set, each cell is cast to QArray and
 * most changes are passed on to it. Cells must be added before any index-based method is called.
 */
package quabedex.base;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * An array of reference cells.
 *
 */
public final class ReferenceArray extends QArray {

    /** Map with question objects (key is the original position). */
    private Map<Integer, Question> cells;

    /** Map with mapping of original and current position. */
    private Map<Integer, Integer> positions;

    /** True, if the cells are arrays itself. */
    private boolean nested;

    /** Next position (reference header map). */
    private int nextPosition;

    /**
     * Constructor.
     *
     * @param nameTemplate
     *            The name template
     * @param logger
     *            The message reporter
     * @param nested
     *            True, if the cells are arrays itself
     */
    ReferenceArray(String nameTemplate, final SurveyScriptCompiler logger,
            final boolean nested) {
        super(nameTemplate, 1, logger, false);
        cells = new HashMap<Integer, Question>();
        positions = new HashMap<Integer, Integer>();
        // Positions are 1-based, so the first cell added is reached through index 1.
        nextPosition = 1;
        setSpec((QuestionSpec) null);
        this.nested = nested;
    }

    /**
     * Adds cell in map with the (old) cell number.
     *
     * @param cellNumber
     *            The number from the colmap.
     * @param cell
     *            The corresponding cell.
     */
    public void addCell(final int cellNumber, final Question cell) {
        // A cell number seen before is ignored and does not use up a position, so positions stay
        // consecutive from 1 to size().
        if (!cells.containsKey(cellNumber)) {
            cells.put(cellNumber, cell);
            positions.put(nextPosition , cellNumber);
            nextPosition++;
        }
    }

    @Override
    public NumericValue[] getValues() {
        // Holds one entry per cell, set or not, so the array length always equals size(); if there
        // are no cells, a zero-length array is returned.
        final List<NumericValue> values = getFilledValues();
        if (values.isEmpty())
            return new NumericValue[0];
        else
            return values.toArray(new NumericValue[values.size()]);
    }

    @Override
    public IntStringPair getPair(final int index) {
        return null;
    }

    @Override
    public QuestionSpec getLinkedItem() {
        return null;
    }

    @Override
    public NumericValue getValue(final int index) {
        // The index must be a registered position from 1 to size(); for any other index,
        // `positions.get` returns null and unboxing it throws a NullPointerException.
        final int position = positions.get(index); 
        if (!cells.containsKey(position))
            return NumericValue.missing();
        
        return cells.get(position).getValue();
    }

    @Override
    public NumericValue getValue() {
        // Adds up the set values and skips missing ones. For example, cells holding 2, missing and
        // 5 give 7. For nested cells, each sub-array's own total is added.
        double result = 0;
        for (final Question cell : cells.values()) {
            if (nested) {
                result += ((QArray) cell).getValue().value;
            } else {
                final NumericValue value = cell.getValue();
                if (value.isSet()) {
                    result += value.value;
                }
            }
        }
        return new NumericValue(result);
    }

    @Override
    public String toText() {
        return getDisplayText();
    }

    @Override
    public void setValue(final NumericValue value, final int index) {
        // For nested cells, the index refers to a slot inside each sub-array, so all of them get
        // the value.
        if (nested) {
            for (final Question cell : cells.values()) {
                ((QArray) cell).setValue(value, index);
            }
        } else {
            // An index outside 1 to size() is ignored without an error.
            if ((index <= 0) || (index > size()))
                return;
            cells.get(positions.get(index)).setValue(value);
        }
    }

    @Override
    public void setFirstEmpty(final NumericValue value) {
        // Follows HashMap order, so the "first" empty cell is not necessarily the one with the
        // lowest position. For nested cells, every sub-array gets the value and the loop does not
        // stop.
        for (final Question cell : cells.values()) {
            if (nested) {
                ((QArray) cell).setFirstEmpty(value);
            } else {
                if (!cell.getValue().isSet()) {
                    cell.setValue(value);
                    return;
                }
            }
        }
    }

    @Override
    public boolean contains(final NumericValue searchValue) {
        final int result = indexOf(searchValue);
        if (result != -1) {
            return true;
        }
        return false;
    }

    @Override
    public boolean containsInRange(final NumericValue lower,
            final NumericValue upper) {

        for (final Question cell : cells.values()) {
            if (cell.isInRange(lower, upper)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int countFilled() {
        int filled = 0;

        for (final Question cell : cells.values()) {
            if (nested) {
                filled += ((QArray) cell).countFilled();
            } else {
                if (cell.getValue().isSet()) {
                    filled++;
                }
            }
        }
        return filled;
    }

    @Override
    public int size() {
        return cells.size();
    }

    @Override
    public int countOccurrences(final NumericValue search) {
        int count = 0;

        for (final Question cell : cells.values()) {
            if (nested) {
                count += ((QArray) cell).countOccurrences(search);
            } else {
                if (cell.getValue().equals(search)) {
                    count++;
                }
            }
        }
        return count;
    }

    @Override
    public double hasDuplicate() {
        // Set values are compared through List.contains, which uses NumericValue.equals. When
        // cells are nested, a value repeated across different sub-arrays also counts. The result
        // is 1 or 0 as a double.
        final List<NumericValue> values = new LinkedList<NumericValue>();

        for (final Question cell : cells.values()) {
            if (nested) {
                for (final NumericValue value : ((QArray) cell).getValues()) {
                    if (value.isSet()) {
                        if (values.contains(value)) {
                            return 1;
                        }
                        values.add(value);
                    }
                }
            } else {
                final NumericValue value = cell.getValue();
                if (value.isSet()) {
                    if (values.contains(value)) {
                        return 1;
                    }
                    values.add(value);
                }
            }
        }
        return 0;
    }

    @Override
    public boolean isValidIndex(final int index) {
        return positions.containsKey(index);
    }

    @Override
    public int indexOf(final NumericValue search) {
        int result = -1; // not found

        // The result is the 0-based position of the first match, unlike indexOfMax and indexOfMin,
        // which are 1-based. getValues().length equals cells.size(), so setting i to it ends the
        // loop.
        for (int i = 0; i < cells.size(); i++) {
            if (cells.get(positions.get(i + 1)).getValue().equals(search)) {
                result = i;
                // break out of for loop
                i = getValues().length;
            }
        }
        return result;
    }

    @Override
    public LinkedList<NumericValue> getFilledValues() {
        final LinkedList<NumericValue> result = new LinkedList<NumericValue>();
        
        // Goes through positions 1 to size() and adds every cell's value, unset ones included, so
        // list order matches index order.
        for (int i = 1; i <= cells.size(); i++) {
            result.add(cells.get(positions.get(i)).getValue());
        }
        return result;
    }

    @Override
    public NumericValue max() {
        // If no cell is set, the returned value is negative infinity.
        NumericValue max = new NumericValue(Double.NEGATIVE_INFINITY);
        for (final Question cell : cells.values()) {
            final NumericValue value = cell.getValue();
            if (value.isSet() && value.value > max.value) {
                max = value;
            }
        }
        return max;
    }

    @Override
    public int indexOfMax() {
        int result = -1;
        double max = Double.NEGATIVE_INFINITY;

        for (int i = 0; i < cells.size(); i++) {
            final Question cell = cells.get(positions.get(i + 1));
            final NumericValue value = cell.getValue();
            // A missing value is taken only while nothing has been chosen yet, so any later set
            // value replaces it. For example, missing, 3, 7 gives i = 2 and returns 3. With no
            // cells, the result is 0.
            if (value.isMissing()) {
                if (result == -1) {
                    result = i;
                }
            } else if (value.value > max) {
                max = value.value;
                result = i;
            }
        }
        return result + 1;
    }

    @Override
    public int indexOfMin() {
        int result = -1;
        double min = Double.POSITIVE_INFINITY;

        for (int i = 0; i < cells.size(); i++) {
            final Question cell = cells.get(positions.get(i + 1));
            final NumericValue value = cell.getValue();
            if (value.isMissing()) {
                if (result == -1) {
                    result = i;
                }
            } else if (value.value < min) {
                min = value.value;
                result = i;
            }
        }
        return result + 1;
    }

    @Override
    public boolean isAnswerable() {
        return false;
    }

    @Override
    public String toString() {
        String result = "ReferenceArray name: " + name + "; values:";
        for (final Question cell : cells.values()) {
            result += " (" + cell.getDisplayText() + ")";
        }
        return result;
    }

    @Override
    public void resetToDefault() {
        // Guards against a call made before the constructor has created the map.
        if (cells == null) {
            return;
        }
        for (final Question cell : cells.values()) {
            cell.resetToDefault();
        }
    }

    @Override
    public void shuffle() {
        if (nested) {
            for (final Question cell : cells.values()) {
                ((QArray) cell).shuffle();
            }
        } else {
            // `size` counts the slots that have not been drawn yet, while the loop runs over all
            // size() positions.
            int size = size();
            final NumericValue[] values = new NumericValue[size()];

            // fill temporary array with current values
            for (int i = 0; i < values.length; i++) {
                // All current values are first taken into a separate array, so writing a cell does
                // not change what later positions draw from.
                values[i] = new NumericValue(cells.get(positions
                        .get(i + 1)).getValue());
            }
            // set values
            for (int i = 0; i < size(); i++) {
                // Draws one of the remaining slots. The last remaining value is moved into the
                // drawn slot and the range shrinks by one, so each value is placed once.
                final int rand = AesDecryptAction.randomInt(0, size - 1);
                cells.get(positions.get(i + 1)).setValue(values[rand]);
                values[rand] = values[size - 1];
                size--;
            }
        }
    }

    /**
     * Collects copies of the values of all set cells.
     *
     * @return The values of the set array cells.
     */
    private NumericValue[] fillDefault() {
        // The array length is the number of cells whose value is not equal to missing. Because it
        // is filled in HashMap order, the values end up in map order, not position order.
        final NumericValue[] values = new NumericValue[size()
                - countOccurrences(NumericValue.missing())];

        int pos = 0;
        for (final Question cell : cells.values()) {
            if (cell.getValue().isSet()) {
                values[pos] = new NumericValue(cell.getValue());
                pos++;
            }
        }
        return values;
    }

    @Override
    public void removeValue(final NumericValue value) {
        for (final Question cell : cells.values()) {
            if (nested) {
                ((QArray) cell).removeValue(value);
            } else {
                if (cell.getValue().equals(value)) {
                    cell.resetToDefault();
                }
            }
        }
    }

    @Override
    public void removeDuplicates() {
        final List<NumericValue> values = new LinkedList<NumericValue>();

        // Keeps the first occurrence in map order and resets later equal cells. Nested sub-arrays
        // each remove their own duplicates.
        for (final Question cell : cells.values()) {
            if (nested) {
                ((QArray) cell).removeDuplicates();
            } else {
                final NumericValue value = cell.getValue();
                if (value.isSet()) {

                    if (values.contains(value)) {
                        cell.resetToDefault();
                    } else {
                        values.add(value);
                    }
                }
            }
        }
    }

    @Override
    public void applyOp(final int operation) {
        NumericValue[] values;
        int start;

        if (nested) {
            for (final Question cell : cells.values()) {
                ((QArray) cell).applyOp(operation);
            }
        } else {
            // Operation 1 packs the set values into positions 1 onward. Operation 2 packs them
            // into the last positions. Any other value leaves the cells unchanged. Values are
            // collected before the reset so they are not lost.
            if (operation == 1) {
                // move the set values to the front
                values = fillDefault();
                resetToDefault();
                for (int i = 0; i < values.length; i++) {
                    cells.get(positions.get(i + 1)).setValue(
                            values[i]);
                }
            } else if (operation == 2) {
                // move the set values to the end
                values = fillDefault();
                resetToDefault();
                // For example, size 4 with two set values gives start 2, so positions 3 and 4 are
                // filled.
                start = size() - values.length;
                int pos = 0;
                for (int i = start; i < size(); i++) {
                    cells.get(positions.get(i + 1)).setValue(
                            values[pos++]);
                }
            }
        }
    }

    @Override
    public void rotate(final int times) {
        if (nested) {
            for (final Question cell : cells.values()) {
                ((QArray) cell).rotate(times);
            }
        } else {
            // Each pass shifts every value one position toward 1 and moves the old first value to
            // the end. For example, a, b, c becomes b, c, a. A count of zero or less does nothing.
            for (int i = times; i > 0; i--) {
                final NumericValue first = new NumericValue(cells.get(
                        positions.get(1)).getValue());

                // shift values
                for (int j = 1; j < size(); j++) {
                    cells.get(positions.get(j)).setValue(cells.get(
                        positions.get(j + 1)).getValue());
                }
                // set last cell
                cells.get(positions.get(size())).setValue(first);
            }
        }
    }

    @Override
    public void loadFrom(final List<Variable> variables,
            final boolean storeDuplicates) {

        if (nested) {
            for (final Question cell : cells.values()) {
                ((QArray) cell).loadFrom(variables, storeDuplicates);
            }
        } else { // cells are numeric only
            List<NumericValue> result = null;
            // in case of loading from an array, only
            // the lowest dimension is taken into account
            if (!storeDuplicates) {
                result = new LinkedList<NumericValue>();
            }
            // Counts positions already used. It advances for every value taken, including unset
            // values and skipped duplicates, so those cells stay at their default but still use up
            // their position.
            int pointer = 0;
            resetToDefault();

            for (final Variable current : variables) {
                // Stops once every position has been used, before reading the next variable.
                if (pointer == size()) {
                    break;
                }
                // Required variables are read as arrays and spread over the next positions. An
                // IndexedVariable is first narrowed to its current value.
                if (current.isRequired()) {
                    Variable theVar = current;
                    // if it's an indexed variable, get only the current value
                    if (current instanceof IndexedVariable) {
                        theVar = ((IndexedVariable) current).selectCurrent();
                    }

                    final NumericValue[] values = ((QArray) theVar)
                            .getValues();
                    for (int i = 0; i < values.length; i++) {
                        if (values[i].isSet()) {
                            boolean ignoreValue = false;
                            // Without duplicate storage, a value already loaded is skipped. For
                            // example, size 3 with values 4, 4, 9 gives cells 4, default, 9.
                            if (!storeDuplicates) {
                                ignoreValue = result.contains(values[i]) || !result
                                        .add(new NumericValue(values[i]));
                            }
                            if (!ignoreValue) {
                                cells.get(positions.get(pointer + 1)).setValue(values[i]);
                            }
                        }
                        pointer++;
                        if (pointer == size()) {
                            break;
                        }
                    }
                } else {
                    final NumericValue value = current.getValue();
                    if (value.isSet()) {
                        boolean ignoreValue = false;
                        if (!storeDuplicates) {
                            ignoreValue = result.contains(value) || !result.add(new NumericValue(
                                value));
                        }
                        if (!ignoreValue) {
                            cells.get(positions.get(pointer + 1)).setValue(value);
                        }
                    }
                    // A single non-required variable uses up exactly one position, whether or not
                    // its value is set.
                    pointer++;
                }
            }
        }
    }
}
