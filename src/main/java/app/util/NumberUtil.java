package app.util;

/**
 * Contains various numeric helper functions.
 *
 */
public class NumberUtil {

    /**
     * Each character's position in the alphabet in decodeBase34 is its digit value, so the
     * alphabet must keep exactly 34 characters.
     */
    private final static int base = 34; // values 0-9a-z with l and o removed


    /**
     * Rounds given integer to a step.
     *
     * @param n     Number to round
     * @param start Counting start
     * @param step  Counting step
     * @return rounded value
     */
    public static int roundToStep(int n, int start, int step) {
        // Get difference from start
        int offs = n - start;

        // Get step remainder
        int mod = Math.floorMod(offs, step);

        // Calculate round step or not
        if (Math.abs(mod) >= step / 2.0) {
            // Halfway rounds up. With step 4, n = 2 gives mod 2 >= 2.0 and returns 4. With start 0
            // and step 5, n = 7 gives mod 2 and returns 5. A step of 0 makes floorMod above throw
            // ArithmeticException.
            offs = offs - mod + step;
        } else {
            offs = offs - mod;
        }

        // Return calculated against start position
        return offs + start;
    }


    /**
     * The first character is the least significant digit, so "21" decodes to 2 + 1 * 34 = 36. Case
     * is ignored and 'o' and 'l' read as 0 and 1. Any other character outside the alphabet returns
     * -1, and an empty string returns 0.
     */
    public static long decodeBase34(String s) {
        long n = 1;
        long r = 0;

        for (int i = 0; i < s.length(); i++) {
            char ch = Character.toLowerCase(s.charAt(i));

            switch (ch) {
                case 'o':
                    ch = '0';
                    break;
                case 'l':
                    ch = '1';
                    break;
            }

            long v = "0123456789abcdefghijkmnpqrstuvwxyz".indexOf(ch);

            if (v < 0) {
                return -1;
            }

            r += v * n;
            n *= base;
        }

        // Clear potential sign bit as we aren't meant to deal with negatives
        return 0x7fffffffffffffffL & r;
    }


    /**
     * Compares values, not references. Two nulls are equal, and one null is not.
     */
    public static boolean equalsLong(Long a, Long b) {
        if (a == null || b == null) {
            return (a == b);
        }

        return a.longValue() == b.longValue();
    }




    /**
     * Tries to add or subtract one step value.
     *
     * @param n       Number to step
     * @param start   Stepping start
     * @param step    Step amount
     * @param addMode True adds a step, else subtracts a step.
     * @return Stepped value.
     */
    public static int stepValue(int n, int start, int step, boolean addMode) {
        // With start 0 and step 5, n = 7 rounds to 5 and gives 10 when adding or 5 when
        // subtracting. n = 8 rounds to 10 and gives 10 or 5. n = 5 is on the grid and gives 10 or
        // 0.
        int value = roundToStep(n, start, step);

        if (value < n) {
            if (addMode) {
                value += step;
            }
        } else if (value > n) {
            if (!addMode) {
                value -= step;
            }
        } else {
            if (addMode) {
                value += step;
            } else {
                value -= step;
            }
        }
        return value;
    }





    /**
     * Parses any numeric value converting it to Double.
     *
     * @param s             Input
     * @param stringDecimal Decimal char. Either dot or comma.
     * @param stringGroup   Grouping char. Most often comma or dot. This char is removed prior to parsing.
     * @return null or Double object
     */
    public static Double parseDecimal(String s, String stringDecimal, String stringGroup) {
        // s must not be null. With comma decimals and dot grouping, "1.234" has no comma and falls
        // back to the dot, giving 1.234.
        String whole;
        String decimal = "";

        // Configuration
        boolean decimalIsSet = (stringDecimal != null) && (stringDecimal.length() > 0);
        boolean groupingIsSet = (stringGroup != null) && (stringGroup.length() > 0);
        int pos;

        // Does string include decimals
        if (decimalIsSet && ((pos = s.indexOf(stringDecimal)) > -1)) {
            // Split into parts
            whole = s.substring(0, pos);
            decimal = s.substring(pos + 1);
        } else if ((pos = s.indexOf(".")) > -1) { // Fallback to just catch decimals just for sure (always dot)
            whole = s.substring(0, pos);
            decimal = s.substring(pos + 1);
        } else {
            whole = s;
        }


        try {
            // Remove grouping from whole numbers part
            if (groupingIsSet) {
                // Grouping is stripped from the whole part only. "1.234,5" with decimal "," and
                // grouping "." becomes "1234" and "5", giving 1234.5.
                whole = whole.replace(stringGroup, "");
            }

            // Decimals ?
            if (!StringUtil.isBlank(decimal)) {
                return Double.valueOf(whole + "." + decimal);
            } else {
                return Double.valueOf(whole);
            }

        } catch (NumberFormatException e) {
            return null;
        }
    }


    /**
     * Parse value to integer (radix 10)
     *
     * @param str        Input
     * @param defaultVal Default value used when parsing is not possible
     * @return integer
     */
    public static int parseIntOrDefault(String str, int defaultVal) {
        return parseIntRadix(str, 10, defaultVal);
    }

    /**
     * Null or whitespace-only input returns the default. Other input is not trimmed, so " 12"
     * fails and also returns the default.
     */
    public static int parseIntRadix(String str, int radix, int defaultVal) {
        if (!StringUtil.isBlank(str)) {
            try {
                return Integer.parseInt(str, radix);
            } catch (Exception e) {
                return defaultVal;
            }
        } else {
            return defaultVal;
        }
    }


    /**
     * Integer exponents use repeated multiplication or division, and exponent 0 returns 1. Other
     * exponents compute e^(y * ln x) from two truncated series.
     */
    public static double power(double x, double y) {
        double base = 1;
        double exponent = y;

        double nfact = 1;
        int i = 1;
        int n = 1;
        double factorial = 1;
        double frc = 1;
        double b = x - 1;

        double abs_dbb = Math.sqrt(b * b);

        boolean factorise = (abs_dbb <= 1.0) ? false : true;

        // check whether the exponent is +ve -ve , as well integer..
        if (exponent - Math.floor(exponent) == 0) {
            if (exponent > 0) {
                base = x;

                // for +ve integer
                for(i = 1 ; i < exponent; i++) {
                    base = x * base;
                }
            } else if (exponent < 0){
                base = x / x;

                // Divides once per unit of the exponent: for 2^-3, 1 / 2 / 2 / 2 = 0.125.
                for(i = (int)exponent; i < 0; i++) {
                    base = base / x;
                }
            }

            return base;
        } else { // for non integer

            // frc approximates ln(x) by a series
            if (factorise) {
                b = x / b;
            }

            // For |x - 1| > 1 the sum is ln x = sum of ((x - 1) / x)^i / i. Otherwise it is ln(1 +
            // b) = b - b^2/2 + b^3/3 ... with b = x - 1.
            frc = (factorise) ? 1.0 / b : b;

            n = (factorise) ? 1 : -1;

            for (i = 2; i < 30; i++, n *= -1) {
                base = b;

                for(int j = 1; j < i; j++) {
                    base *= b;
                }

                frc += (factorise) ? 1.0/(i * base) : (base/i) * (n);
            }

            double lnPower = y * frc;
            base = lnPower + 1;

            n = 2;
            // compute e raised to y * ln(x) and return
            while (n <= 30) {
                factorial = lnPower;

                for(i = 1; i < n; i++) {
                    factorial *= lnPower;
                }

                nfact = 2;

                for(int k = n; k > 2; k--) {
                    nfact = nfact * k;
                }

                base = base + (factorial / nfact);
                n++;
            }

            return base;
        }
    }


    /**
     * Counts decimals in numeric string.
     *
     * @param s number as String
     * @return null in case input cannot be validated as a number or decimal count
     */
    public static Long countDecimals(String s) {

        if (s == null) {
            return null;
        }

        try {
            // Check for comma
            if ((!StringUtil.isBlank(s)) && (s.contains(","))) {
                return null;
            }

            Double.parseDouble(s);


        } catch (NumberFormatException e) {
            return null;
        }

        // No decimal point, no decimals
        if ((!StringUtil.isBlank(s)) && (!s.contains("."))) {
            return Long.valueOf(0);
        }


        // Check for scientific notation
        int exponentialPos = s.toUpperCase().indexOf("E");
        int exponent = 0;

        if (exponentialPos > -1) {
            // The exponent shifts the count. "1.25e1" gives (4 - 1) - 1 - 1 = 1, and "1.5e3" gives
            // -2, so the result can be negative.
            exponent = Integer.parseInt(s.substring(exponentialPos + 1));
            s = s.substring(0, exponentialPos);
        }

        // Get decimal position
        int pos = s.indexOf('.');


        // return '1' as in '1'.foo
        if (pos < 0) {
            return Long.valueOf(1);
        }

        return Long.valueOf((s.length() - 1) - pos - exponent);
    }
















    public static int unboxOrDefault(Integer handle, int defaultValue) {
        if (handle == null) {
            return defaultValue;
        }

        return handle;
    }


    /**
     * Parses decimal text into a Long; null or text that is not a whole number gives null.
     */
    public static Long parseLong(String s) {
        if (s == null) return null;
        try {
            return Long.valueOf(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
