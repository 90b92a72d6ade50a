/*
 * Hands out the decimal digits of a value's absolute value one at a time from the least
 * significant end. For example, 305 yields "5", "0", "3" and then null.
 */
package app.script;

public class DigitReader {
    private String digits = null;

    public DigitReader(long value) {
        this.digits = "" + Math.abs(value);
    }

    public String popDigit() {
        if (this.digits != null && this.digits.length() != 0) {
            String digit = this.digits.substring(this.digits.length() - 1, this.digits.length());
            this.digits = this.digits.substring(0, this.digits.length() - 1);
            return digit;
        } else {
            return null;
        }
    }

    /**
     * Checks only the digits not yet popped; all zeros, or none left, gives false, which lets the
     * formatter treat the rest as leading zeros.
     */
    public boolean hasNonZeroDigit() {
        for (int i= digits.length()-1; i>=0; i--) {
            if (digits.charAt(i) != '0') {
                return true;
            }
        }
        return false;
    }
}
