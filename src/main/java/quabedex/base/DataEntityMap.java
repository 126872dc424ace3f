package quabedex.base;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Map of key value pairs with multiple appearances per key.
 * 
 */
public final class DataEntityMap {
    /** The entries. */
    private Map<String, List<DataEntity>> entries;
    
    /** The request source. */
    private RequestParams source;

    /**
     * Constructor.
     */
    public DataEntityMap() {
        entries = new HashMap<String, List<DataEntity>>();
    }

    /**
     * Every value of every request parameter is added, so repeated parameters keep all their
     * values; the request is kept for getSource.
     */
    public DataEntityMap(RequestParams source) {
        this.source = source;
        entries = new HashMap<String, List<DataEntity>>();
        for (String key : source.getParameterNames()) {
            String[] values = source.getParameterValues(key);
            for (int i = 0; i < values.length; i++) {
                addEntry(key, values[i]);
            }
        }
    }
    
    /**
     * Adds a value set with a key.
     * 
     * @param key
     *            The key
     * @param value
     *            The new value
     */
    public void addEntry(final String key, final String value) {
        // Values are grouped per key in the order they were added; duplicate values under one key
        // are kept.
        List<DataEntity> values = entries.get(key);
        if (values == null) {
            values = new LinkedList<DataEntity>();
            entries.put(key, values);
        }
        values.add(new DataEntity(key, value));
    }

    /**
     * Rename all key references to newKey.
     *
     * @param oldKey
     *            The old key
     * @param newKey
     *            The new key
     */
    public void renameKey(final String oldKey, final String newKey) {
        final List<DataEntity> values = entries.get(oldKey);
        if (values != null) {
            // If newKey already has entries, its list is replaced by the renamed one and those
            // earlier entries leave the map.
            entries.remove(oldKey);
            for (DataEntity e : values) {
                e.setName(newKey);
            }
            entries.put(newKey, values);
        }
    }

    /**
     * Getter for values with a certain key.
     * 
     * @param key
     *            The key
     * @return The first value with the key or null
     */
    public String firstValue(final String key) {
        final List<DataEntity> result = entries.get(key);

        if ((result == null) || (result.isEmpty())) {
            return null;
        } else {
            return result.get(0).getValue();
        }
    }

    /**
     * Getter for values with a certain key.
     * 
     * @param key
     *            The key
     * @return A list of values with the key
     */
    public LineBuffer valuesFor(final String key) {
        final LineBuffer result = new LineBuffer();
        final List<DataEntity> hits = entries.get(key);

        if ((hits == null) || (hits.isEmpty())) {
            return result;
        } else {
            for (final DataEntity e : hits) {
                result.addLine(e.getValue());
            }
        }
        return result;
    }

    /**
     * All entries that use the prefix as key or the first part of it.
     * 
     * @param prefix
     *            The prefix
     * @return The matching values.
     */
    public LineBuffer valuesWithPrefix(final String prefix) {
        // Plain string prefix test: prefix "q1" matches keys "q1", "q1_a" and "q10", but not "q".
        // Result order follows the map's iteration order.
        final LineBuffer result = new LineBuffer();
        // compare prefix with leading parts of the keys
        int len = prefix.length();

        for (List<DataEntity> list : entries.values()) {
            for (DataEntity e : list) {
                String key = e.getKey();
                int klen = key.length();
                String part = null;

                // Keys shorter than the prefix leave part null and never match.
                if (klen == len) {
                    part = key;
                }
                if (klen > len) {
                    part = key.substring(0, len);
                }
                if ((part != null) && prefix.equals(part)) {
                    result.addLine(e.getValue());
                }
            }
        }
        return result;
    }

    @Override
    public String toString() {
        String result = "";

        // Entry order follows the map's iteration order, not the order of addition.
        for (List<DataEntity> list : entries.values()) {
            for (DataEntity e : list) {
                result += e.toString() + ";";
            }
        }
        return result;
    }

    /**
     * Getter for all key value pairs.
     * 
     * @return All entries
     */
    public Collection<DataEntity> allEntries() {
        // A new collection is built on each call, but it holds the same entry objects the map
        // holds.
        final Collection<DataEntity> result = new LinkedList<DataEntity>();

        for (final List<DataEntity> list : entries.values()) {
            result.addAll(list);
        }
        return result;
    }

    /**
     * Getter for the original request source.
     * 
     * @return The request source
     */
    public RequestParams getSource() {
        return source;
    }
}
