package app.config;

/**
 * Converts between millimetres, inches and points, and rounds millimetres to whole units at a
 * given number of units per inch.
 */
public class Units {
    /**
     * Example: 25.4 mm at 72 units per inch is 1 inch, so 72.
     */
    public static int toRoundedUnits(final double value, final int unitsPerInch) {
        double pc = millimetresToInches(value) * unitsPerInch;
        return (int) Math.round(pc);
    }

    public static double inchesToMillimetres(final double v) {
        return v * 25.4;
    }

    public static double millimetresToInches(final double v) {
        return v / 25.4;
    }

    public static double pointsToMillimetres(final double v) {
        return v / 2.835;
    }
}
