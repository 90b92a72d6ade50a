/*
 * Holds a number with a unit parsed from text such as "12mm", taking the unit from a recognised
 * suffix or else from a hint, and converts mm, cm, pt and in values to millimetres through Units.
 */
package app.config;

public class Length {
    private double value;
    private String unit;

    public Length(final String string) {
        this(string, null);
    }

    
    public Length(final String string, final String unitHint) {
        parse(string, unitHint);
    }

    public String getUnit() {
        return unit;
    }

    public double getValue() {
        return value;
    }

    public double toMillimetres() {
        // Any other unit, including mw, ends in IllegalStateException.
        if (unit.equals("mm"))
            return value;
        else if (unit.equals("cm"))
            return value * 10.0;
        else if (unit.equals("pt"))
            return Units.pointsToMillimetres(value);
        else if (unit.equals("in"))
            return Units.inchesToMillimetres(value);

        throw new IllegalStateException("Don't know how to convert " + unit + " to mm");
    }

    protected void parse(final String string, final String unitHint) {
        final String str = string.trim().toLowerCase();

        if (str.endsWith("mm"))
            unit = "mm";
        else if (str.endsWith("cm"))
            unit = "cm";
        else if (str.endsWith("pt"))
            unit = "pt";
        else if (str.endsWith("in"))
            unit = "in";
        else if (str.endsWith("mw"))
            unit = "mw";
        else
            unit = unitHint;

        final boolean suffixed = unit != null && str.endsWith(unit);
        // Example: " 2,5CM " becomes "2,5cm" with unit cm, then digits "2,5" become "2.5", so
        // value is 2.5 and toMillimetres gives 25.0; a string without a suffix is parsed whole.
        value = Double.parseDouble((suffixed ? str.substring(0, str.indexOf(unit)) : str).replaceFirst(",", "."));
    }

    @Override
    public String toString() {
        return getValue() + getUnit();
    }
}
