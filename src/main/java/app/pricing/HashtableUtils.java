/*
 * Static helpers shared by the pricing procedures for script-session variables and untyped
 * Hashtable data. Session reads and writes depend on the static scope field, so setting it
 * redirects every later call to that namespace. Typed getters accept several stored
 * representations and fall back to a default, and the nested getter and setter walk key paths.
 * convertUnit moves quantities between units through per-material ratio tables and rounds the
 * result with roundTo.
 */
package app.pricing;

import app.script.ScriptInterpreter;
import app.script.ValueNode;
import app.util.DataUtils;
import java.math.BigDecimal;
import java.util.Enumeration;
import java.util.Hashtable;

public class HashtableUtils
{
    /**
     * Shared by every caller; null means plain global variables, and any other value selects the
     * namespace used for session access.
     */
    public static String scope; // current scope

    /**
     * A null session reads as null; the script value is passed through ValueNode.unwrap before it
     * is returned.
     */
    public static Object readSessionValue(ScriptInterpreter session, String name)
    {
        if (session == null)
            return null;
        return HashtableUtils.scope == null ? ValueNode.unwrap(session.getGlobalVariableValue(name)) : ValueNode.unwrap(session.getGlobalVariableValueWithNamespace(name, HashtableUtils.scope));
    }

    public static void setSessionValue(ScriptInterpreter session, String name, Object value)
    {
        if (session == null)
            return;
        if (HashtableUtils.scope == null)
            session.setGlobalVariableValue(name, value);
        else
            session.setGlobalVariableValueWithNamespace(name, value, HashtableUtils.scope);
    }

    public static Hashtable getTable(Hashtable table, Object key)
    {
        if (table == null)
            return null;
        else
        {
            Object value = table.get(key);
            return (value instanceof Hashtable) ? (Hashtable) value : null;
        }
    }

    /**
     * Returns null, not defval, when the table itself is null; any non-null value is turned into
     * its toString form.
     */
    public static String getString(Hashtable table, String key, String defval)
    {
        if (table == null)
            return null;
        Object value = table.get(key);
        return (value == null) ? defval : value.toString();
    }

    public static String asString(Object value)
    {
        if (value == null)
            return null;
        else
        if (value instanceof String)
            return (String) value;
        else
        if (value instanceof Long)
            return String.valueOf(value);
        else
        if (value instanceof Double)
            return String.valueOf(value);
        else
            return value.toString();
    }

    // Pad a string with the repeated filler up to the given length
    public static String pad(String value, String filler, double length, boolean leading)
    {
        // Only whole repetitions of the filler are added, so the result can stay short: value "7",
        // filler "ab" and length 4 give missing 3, one repetition, and "ab7" of length 3. The
        // double length is truncated when the gap is computed.
        if (filler.length() == 0)
            return value;
        int missing = (int) (length - value.length());
        if (missing <= 0)
            return value;
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < missing / filler.length(); i++)
            buffer.append(filler);
        return leading ? buffer.toString() + value : value + buffer.toString();
    }

    /**
     * Accepts a Long or a String parseable as a long; other types such as Integer, and unparseable
     * strings, give defval, while a null table gives null.
     */
    public static Long getLong(Hashtable table, String key, Long defval)
    {
        if (table == null)
            return null;
        Object value = table.get(key);
        if (value instanceof Long)
            return (Long) value;
        else
        if (value instanceof String)
        {
            try { return Long.valueOf((String) value); } catch (NumberFormatException nex) { }
        }
        return defval;
    }

    /**
     * Accepts a Double, a Long widened to double, or a parseable String; anything else, including
     * Integer, gives defval, and a null table gives null, which callers that unbox the result turn
     * into a NullPointerException.
     */
    public static Double getDouble(Hashtable table, Object key, Double defval)
    {
        if (table == null)
            return null;
        Object value = table.get(key);
        if (value instanceof Double)
            return (Double) value;
        else
        if (value instanceof Long)
            return (double) ((Long) value);
        else
        if (value instanceof String)
        {
            try { return Double.valueOf((String) value); } catch (NumberFormatException nex) { }
        }
        return defval;
    }

    /**
     * Same pattern for Integer; a Long is narrowed with intValue, so values outside the int range
     * wrap.
     */
    public static Integer getInteger(Hashtable table, Object key, Integer defval)
    {
        if (table == null)
            return null;
        Object value = table.get(key);
        if (value instanceof Integer)
            return (Integer) value;
        else
        if (value instanceof Long)
            return ((Long) value).intValue();
        else
        if (value instanceof String)
        {
            try { return Integer.valueOf((String) value); } catch (NumberFormatException nex) { }
        }
        return defval;
    }

    /**
     * Only a stored Boolean counts; any other value or a missing key gives defval.
     */
    public static Boolean getBoolean(Hashtable table, Object key, Boolean defval)
    {
        if (table == null)
            return null;
        Object value = table.get(key);
        return (value instanceof Boolean) ? (Boolean) value : defval;
    }

    // Recursively read table values
    public static Object getNested(Hashtable table, Object[] keys, int index)
    {
        // index is the current depth: the last key is read directly, and each earlier key must
        // lead to a nested Hashtable or the result is null. Example: keys {a, b} first read a,
        // then return b from that inner table.
        if (table == null || keys == null)
            return null;
        if (keys.length == index +1)
            return table.get(keys[index]);
        else
        if (keys.length >= index)
        {
            Object value = table.get(keys[index]);
            if (value != null && value instanceof Hashtable)
                return HashtableUtils.getNested((Hashtable) value, keys, index +1);
        }
        return null;
    }

    // Recursively write table values
    public static void putNested(Hashtable table, Object[] keys, Object value, int index)
    {
        if (table == null)
            return;
        else
        if (keys.length == index +1)
        {
            if (value != null)
                table.put(keys[index], value);
            else
                table.remove(keys[index]);
            return;
        }
        else
        if (keys.length >= index)
        {
            Hashtable xvalue = HashtableUtils.getTable(table, keys[index]);
            if (xvalue == null)
            {
                xvalue = new Hashtable();
                table.put(keys[index], xvalue);
            }
            HashtableUtils.putNested(xvalue, keys, value, index +1);
        }
    }

    // Extract keys in specified range
    public static Double[] sortedKeysInRange(Hashtable tree, boolean direction, Double lowRange, Double highRange)
    {
        // Insertion sort into an array sized for every key: true gives ascending and false
        // descending order, both range bounds are inclusive, and excluded keys leave trailing
        // nulls. Example: keys 1.0, 5.0, 3.0 with lowRange 2.0 and direction true give [3.0, 5.0,
        // null]. Keys must be Double or the cast fails.
        int n = tree.size();
        Double[] sorted = new Double[n];
        for (Enumeration e = tree.keys(); e.hasMoreElements(); )
        {
            Double t = (Double) e.nextElement();
            if (lowRange != null && lowRange.compareTo(t) > 0)
                continue;
            if (highRange != null && highRange.compareTo(t) < 0)
                continue;
            for (int i = 0; i < n; i++)
            {
                if (sorted[i] == null)
                {
                    sorted[i] = t;
                    break;
                }
                else
                if ((direction ? sorted[i].compareTo(t) : t.compareTo(sorted[i])) > 0)
                {
                    // The shift drops the last slot, which is still null because fewer than n keys
                    // have been placed.
                    for (int j = n -2; j >= i; j--)
                        sorted[j +1] = sorted[j];
                    sorted[i] = t;
                    break;
                }
            }
        }
        return sorted;
    }

    // Remove elements with null-like values
    public static void removeEmptyValues(Hashtable table, boolean recursive)
    {
        if (table == null)
            return;

        for (Enumeration keys = DataUtils.copyEnumeration(table.keys()); keys.hasMoreElements(); )
        {
            Object key = keys.nextElement();
            // These three mode keys are kept even when blank or zero.
            if ("ACCESS_MODE".equals(key) || "EVAL_MODE".equals(key) || "VALID_MODE".equals(key))
                continue;
            Object value = table.get(key);
            // Blank strings and zero Long or Double values are removed; nested tables are cleaned
            // in place when recursive, but a nested table left empty is not itself removed.
            if (value instanceof String)
            {
                if (((String) value).trim().length() == 0)
                    table.remove(key);
            }
            else
            if (value instanceof Long)
            {
                if ((Long) value == 0)
                    table.remove(key);
            }
            else
            if (value instanceof Double)
            {
                if ((Double) value == 0.0)
                    table.remove(key);
            }
            else
            if (recursive && value instanceof Hashtable)
            {
                HashtableUtils.removeEmptyValues((Hashtable) value, true);
            }
        }
    }

    // Convert to double
    public static Double toDouble(Object x)
    {
        // Never returns null: null, unparseable strings and other types all become 0.0.
        if (x instanceof Double)
            return (Double) x;
        if (x instanceof String)
            try { return Double.valueOf((String) x); } catch (NumberFormatException nex) {}

        if (x instanceof Long)
            return (Double) (double) (Long) x;
        return 0.0;
    }

    public static double roundTo(int decimalPlaces, double value)
    {
        BigDecimal bd = BigDecimal.valueOf(value);
        // Rounding first to ten places and then to the target can round up where a single step
        // would not: 1.00049999999999 becomes 1.0005000000 and then 1.001, whereas direct rounding
        // to three places gives 1.000.
        bd = bd.setScale(10, BigDecimal.ROUND_HALF_UP);     // Round internally
        bd = bd.setScale(decimalPlaces, BigDecimal.ROUND_HALF_UP);
        return bd.doubleValue();
    }

    // Check if units of measure are matching
    public static boolean isSameUnit(String unitA, String unitB)
    { return unitA != null && unitA.equals(unitB); }

    // Convert unit of measure
    public static Double convertUnit(Double amount, String fromMeins, String toMeins, String matnr, Hashtable marmTable)
    throws PricingException
    {
        // Converts through the base unit: multiply by the source UMREZ / UMREN, then by the target
        // UMREN / UMREZ. Example: 2 in a unit with UMREZ 12 and UMREN 1 is 24 base units, and in a
        // target with UMREZ 6 and UMREN 1 it becomes 4.0. Missing parameters, tables or ratios, or
        // a zero divisor, raise PricingException.
        if (matnr == null || amount == null || fromMeins == null || toMeins == null)
            throw new PricingException("Unit of measure conversion failed due to missing parameters.");
        else
        if (marmTable == null)
            throw new PricingException("No unit of measured available for material "+matnr);

        // Get source UoM data
        Hashtable marmSource = HashtableUtils.getTable(marmTable, fromMeins);
        if (marmSource == null)
            throw new PricingException("Source UoM "+fromMeins+" not maintained for material "+matnr);

        // Get target UoM data
        Hashtable marmTarget = HashtableUtils.getTable(marmTable, toMeins);
        if (marmTarget == null)
            throw new PricingException("Target UoM "+toMeins+" not maintained for material "+matnr);

        // Get source UoM ratio
        Double umrezA = HashtableUtils.getDouble(marmSource, "UMREZ", null);
        Double umrenA = HashtableUtils.getDouble(marmSource, "UMREN", null);
        if (umrezA == null || umrenA == null || umrenA == 0.0)
            throw new PricingException("Unit of measure "+fromMeins+" maintained incorrectly for material "+matnr);

        // Convert amount to base unit of measure
        amount = amount * umrezA / umrenA;

        // Get target UoM ratio
        Double umrezB = HashtableUtils.getDouble(marmTarget, "UMREZ", null);
        Double umrenB = HashtableUtils.getDouble(marmTarget, "UMREN", null);
        if (umrezB == null || umrezB == 0.0 || umrenB == null)
            throw new PricingException("Unit of measure "+toMeins+" maintained incorrectly for material "+matnr);

        // Convert amount to target unit of measure
        amount = amount * umrenB / umrezB;

        return HashtableUtils.roundTo(3, amount);
    }

    // Call script function
    public static Object invokeScript(ScriptInterpreter engine, Object script, Object[] arguments)
    throws IllegalStateException
    {
        // The script must be a byte array; both the cast and any failure of the call are wrapped
        // in IllegalStateException.
        try { return engine.callFunction((byte[]) script, arguments); }
        catch (Exception err) { throw new IllegalStateException(err); }
    }
};
