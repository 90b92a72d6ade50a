/*
 * Static helpers that compare two stored values, or parse a string into the object type that
 * matches a value type code.
 */
package app.values;

import app.util.StringUtil;

public class ValueConverter {
	// Value types: 0 boolean, 1 and 2 text, 3 and 4 integer, 5 decimal.
	public static boolean valuesDiffer(int type, Object oldValue, Object newValue) {
		// A null on either side counts as no change, so a value cleared to null or set from null
		// is not reported as different.
		if (oldValue == null || newValue == null) {
			return false;
		}

		switch (type) {
			case 0:
				return ((Boolean) oldValue).booleanValue() != ((Boolean) newValue).booleanValue();

			case 1:
			case 2:
				return !StringUtil.equalsNullSafe((String) oldValue, (String) newValue);

			case 3:
			case 4:
				return ((Integer) oldValue).intValue() != ((Integer) newValue).intValue();

			case 5:
				// Decimals are compared after parsing each toString, so a Double 1.0 and the
				// string "1" count as equal.
				return Double.parseDouble(newValue.toString()) != Double.parseDouble(oldValue.toString());

			default:
				break;
		}
		return false;
	}

	public static Object parseValue(int type, String valueString) {
		if (valueString == null) {
			return null;
		}
		// Unknown types return the string unchanged. The integer and decimal types throw
		// NumberFormatException for text that does not parse.
		switch (type) {
			case 1:
			case 2:
				return valueString;
			case 3:
			case 4:
				return new Integer(Integer.parseInt(valueString));
			case 0:
				return new Boolean(StringUtil.toBoolean(valueString));
			case 5:
				return new Double(Double.parseDouble(valueString));
		}
		return valueString;
	}
}
