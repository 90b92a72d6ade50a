/*
 * Collects request options on top of BaseOptions: three string tables for included, replaced and
 * removed keys, a list of integers, an optional value array, several flags, and an ascending or
 * descending index where -1 means unset. Setters only record state. Getters copy the tables and
 * the number list into fresh arrays. reset returns every field to its initial value after the base
 * reset, and hasAnyOption reports whether any flag, index, value array or number differs from that
 * state.
 */
package app.request;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import options.BaseOptions;

public class RequestOptions extends BaseOptions {
    private final Hashtable included = new Hashtable();
    private final Hashtable replacements = new Hashtable();
    private final Hashtable removals = new Hashtable();
    private boolean ranged = false;
    private boolean excluded = false;
    private boolean strict = false;
    private String[] values = null;
    private boolean lenient = false;
    private boolean ended = false;
    private boolean finalized = false;
    private int ascendingIndex = -1;
    private Vector numbers = new Vector();
    /**
     * After either index setter, at most one of the two indices is above -1; setRange writes this
     * field directly without clearing ascendingIndex.
     */
    private int descendingIndex = -1;

    public RequestOptions(int rangeCount, byte requestKind) {
        super(rangeCount, requestKind);
    }

    /**
     * Values come out in the Hashtable's enumeration order, which is not insertion order; for
     * removals each value equals its key.
     */
    private String[] valueArray(Hashtable table) {
        String[] result = new String[table.size()];
        int index = 0;
        for (Enumeration e = table.keys(); e.hasMoreElements(); ++index) {
            String key = (String) e.nextElement();
            result[index] = (String) table.get(key);
        }
        return result;
    }

    public boolean isStrict() {
        return this.strict;
    }

    public boolean isLenient() {
        return this.lenient;
    }

    public boolean hasRangeIndex() {
        // Needs both the ranged flag from setRange and a descending index of 0 or more, so
        // clearRange or setting an ascending index of 0 or more turns it false.
        return this.ranged && this.descendingIndex > -1;
    }

    public boolean isExcluded() {
        return this.excluded;
    }

    public void removeIncluded(String key) {
        this.included.remove(key);
    }

    public void setAscendingIndex(int index) {
        this.ascendingIndex = index;
        // A negative value leaves the other index alone, e.g. setAscendingIndex(-1) with
        // descendingIndex 4 keeps 4.
        if (index > -1) {
            this.descendingIndex = -1;
        }

    }

    public void markEnded() {
        this.ended = true;
    }

    public void setDescendingIndex(int index) {
        this.descendingIndex = index;
        if (index > -1) {
            this.ascendingIndex = -1;
        }

    }

    public void markFinalized() {
        this.finalized = true;
    }

    public void setValues(String[] v) {
        this.values = v;
    }

    public void markStrict() {
        this.strict = true;
    }

    public void markLenient() {
        this.lenient = true;
    }

    public void setRange(int index) {
        this.ranged = true;
        this.excluded = false;
        this.descendingIndex = index;
    }

    public void clearRange() {
        this.ranged = false;
        // setRange and clearRange switch ranged and excluded as a pair, so the two are never both
        // true through these methods.
        this.excluded = true;
    }

    public void putIncluded(String key, String v) {
        this.included.put(key, v);
    }

    // A pending include or removal for the key is cancelled instead of recording a replacement.
    public void toggleReplacement(String key, String value) {
        boolean replace = true;
        if (this.included.containsKey(key)) {
            this.included.remove(key);
            replace = false;
        }

        if (this.removals.containsKey(key)) {
            this.removals.remove(key);
            replace = false;
        }

        // Example: a key present in both included and removals is dropped from both and nothing is
        // stored; a key in neither is stored here, overwriting any earlier replacement for it.
        if (replace) {
            this.replacements.put(key, value);
        }

    }

    public void addNumber(int index) {
        // Duplicates are kept and insertion order is preserved for getNumbers.
        this.numbers.add(new Integer(index));
    }

    public void addRemoval(String key) {
        // The key is stored as its own value, so getRemovals returns the keys themselves.
        this.removals.put(key, key);
    }

    @Override
    public boolean hasValues() {
        return this.values != null;
    }

    @Override
    public boolean hasAnyOption() {
        // The included, replacement and removal tables are not consulted, so keys alone do not
        // make this true.
        return this.hasNumbers() || this.hasValues() || super.hasAnyOption() || this.isFinalized() || this.isLenient() || this.isEnded() || this.isStrict() || this.hasAscendingIndex() || this.hasDescendingIndex() || this.hasRangeIndex() || this.isExcluded();
    }

    @Override
    public void reset() {
        // The base reset runs first; then every field here goes back to its initial value, with
        // both indices returned to -1.
        super.reset();
        this.included.clear();
        this.replacements.clear();
        this.removals.clear();
        this.numbers.clear();
        this.descendingIndex = -1;
        this.ascendingIndex = -1;
        this.excluded = false;
        this.ranged = false;
        this.strict = false;
        this.values = null;
        this.lenient = false;
        this.ended = false;
        this.finalized = false;
    }

    public boolean isIncluded(String key) {
        return this.included.containsKey(key);
    }

    public String[] getIncluded() {
        return this.valueArray(this.included);
    }

    public int getAscendingIndex() {
        return this.ascendingIndex;
    }

    public int getDescendingIndex() {
        return this.descendingIndex;
    }

    public String[] getReplacements() {
        return this.valueArray(this.replacements);
    }

    public String[] getValues() {
        return this.values;
    }

    public int[] getNumbers() {
        int[] tempResult = new int[this.numbers.size()];

        for (int idx = 0; idx < tempResult.length; ++idx) {
            // Each boxed Integer is unboxed into a new array, so callers can change the result
            // without affecting this object.
            tempResult[idx] = (Integer) this.numbers.get(idx);
        }

        return tempResult;
    }

    public String[] getRemovals() {
        return this.valueArray(this.removals);
    }

    public boolean hasNumbers() {
        return this.numbers.size() > 0;
    }

    public boolean hasAscendingIndex() {
        return this.ascendingIndex > -1;
    }

    public boolean isEnded() {
        return this.ended;
    }

    public boolean hasDescendingIndex() {
        return this.descendingIndex > -1;
    }

    public boolean isFinalized() {
        return this.finalized;
    }
}
