package app.script;

import app.util.NumberUtil;
import app.util.StringUtil;

import java.util.Hashtable;
import java.util.Vector;

public class NumberFormatter {
    public static String format(String format, double numberValue, String thousandSeparator) {
        if (Double.isNaN(numberValue) || Double.isInfinite(numberValue)) {
            return "";
        }

        StringBuffer result = new StringBuffer();
        String integer = null;
        String hundreds = format;
        int i;
        char separator = '\u0000';
        String frac = null;

        for (i = 0; i < format.length(); ++i) {
            char c = format.charAt(i);
            if (c == ',' || c == '.') {
                frac = format.substring(i + 1);
                integer = format.substring(0, i);
                separator = c;
                break;
            }
        }

        if (integer != null || frac != null) {
            hundreds = integer;
        }

        // 前导空格
        boolean hasLeadingSpaces = hundreds == null;
        if (hundreds != null && hundreds.startsWith("*")) {
            hasLeadingSpaces = true;
        }

        // 表示前置空格用'*'所以要-1
        int integerLength = hundreds == null ? 0 : hundreds.length();
        if (hasLeadingSpaces) {
            --integerLength;
        }

        // 前导空格
        int optionalIntegerLength = hundreds == null ? 0 : hundreds.length() - StringUtil.replaceAllOccurrences(hundreds, "?", "").length();
        // 后半部分
        int exponentialLength = frac == null ? 0 : frac.length();
        // 非前导空格
        int exponentialOptionalLength = frac == null ? 0 : frac.length() - StringUtil.replaceAllOccurrences(frac, "?", "").length();

        // 尾部空格
        int hasTrailingSpaces = 0;
        if (frac != null && frac.endsWith("*")) {
            hasTrailingSpaces = 7;
        }

        // 小数部分以'*'结尾时，按数值实际的小数位数确定精度
        if (hasTrailingSpaces > 0) {
            String str = Double.toString(numberValue);
            int exponentialPos = str.toUpperCase().indexOf("E");
            String exponentialValue = str;
            int exponentValue = 0;
            if (exponentialPos > -1) {
                String[] sa = new String[]{str.substring(0, exponentialPos), str.substring(exponentialPos + 1)};
                exponentialValue = sa[0];

                try {
                    exponentValue = (int) Double.parseDouble(sa[1]);
                    if (exponentValue < 0 && exponentialValue.endsWith("0")) {
                        ++exponentValue;
                    }
                } catch (NumberFormatException ignored) {
                }
            }

            String decimal = "";

            for (i = 0; i < exponentialValue.length(); ++i) {
                char c = exponentialValue.charAt(i);
                if (c == ',' || c == '.') {
                    decimal = exponentialValue.substring(i + 1);
                    break;
                }
            }

            --exponentialLength;
            exponentialLength = Math.max(Math.min(hasTrailingSpaces, decimal.length() - exponentValue), exponentialLength);
        }

        int precision = Math.max(exponentialLength, hasTrailingSpaces);
        double val = numberValue > 0.0D ? 0.5D * NumberUtil.power(10.0D, -precision) + 5.0E-9D : -(0.5D * NumberUtil.power(10.0D, -precision)) - 5.0E-9D;
        double scaled = (double) ((long) ((numberValue + val) * NumberUtil.power(10.0D, (double) precision)));
        double rounded = scaled / NumberUtil.power(10.0D, (double) precision);
        String indicator = null;
        if (rounded < 0.0D) {
            indicator = "-";
        }

        long integerValue = (long) rounded;
        DigitReader reader = new DigitReader(integerValue);
        Vector pieces = new Vector();

        String segment;
        for (int j = 0; j < integerLength; ++j) {
            segment = reader.popDigit();
            if (segment != null) {
                if (j >= integerLength - optionalIntegerLength && segment.endsWith("0") && !reader.hasNonZeroDigit()) {
                    pieces.insertElementAt(" ", 0);
                } else {
                    pieces.insertElementAt(segment, 0);
                }
            } else if (j >= integerLength - optionalIntegerLength) {
                if (indicator != null) {
                    pieces.insertElementAt(indicator, 0);
                    indicator = null;
                } else {
                    pieces.insertElementAt(" ", 0);
                }
            } else {
                pieces.insertElementAt("0", 0);
            }
        }

        if (integerValue != 0L && hasLeadingSpaces) {
            while ((segment = reader.popDigit()) != null) {
                pieces.insertElementAt(segment, 0);
            }
        }

        if (indicator != null) {
            pieces.insertElementAt(indicator, 0);
        }

        for (i = 0; i < pieces.size(); ++i) {
            result.append((String) pieces.elementAt(i));
        }

        if (exponentialLength > 0) {
            result.append(Character.toChars(separator));
            long fractionValue = Math.abs((long) (scaled % NumberUtil.power(10.0D, (double) precision)));
            String fraction;
            for (fraction = StringUtil.leftPadZeros(precision, Long.toString(fractionValue)); fraction.length() < precision; fraction = fraction + "0") {
            }

            while (hasTrailingSpaces > 0 && fraction.length() > exponentialLength && fraction.endsWith("0")) {
                fraction = fraction.substring(0, fraction.length() - 1);
            }

            i = 0;
            for (int j = 0; j < exponentialOptionalLength; ++j) {
                if (fraction.endsWith("0")) {
                    fraction = fraction.substring(0, fraction.length() - 1);
                    ++i;
                }
            }

            while (i > 0) {
                fraction = fraction + " ";
                --i;
            }

            result.append(fraction);
        }

        if (thousandSeparator != null) {
            String number = result.toString();
            boolean isNegative = number.startsWith("-");
            if (isNegative) {
                number = number.substring(1);
            }

            segment = "";
            int point = number.indexOf(separator);
            if (point != -1) {
                segment = number.substring(point + 1);
                number = number.substring(0, point);
            }

            int numberOfHundreds = number.length() / 3;
            int remainder = number.length() % 3;
            if (remainder == 0) {
                --numberOfHundreds;
                remainder = Math.min(3, number.length());
            }

            StringBuffer buffer = new StringBuffer();
            buffer.append(number.substring(0, remainder));
            number = number.substring(remainder);

            int j;
            for (j = 0; j < numberOfHundreds; ++j) {
                buffer.append(thousandSeparator);
                buffer.append(number.substring(0, 3));
                number = number.substring(3);
            }

            if (!StringUtil.isBlank(segment)) {
                buffer.append(separator);
            }

            numberOfHundreds = segment.length() / 3;
            if (segment.length() % 3 == 0) {
                --numberOfHundreds;
            }

            for (j = 0; j < numberOfHundreds; ++j) {
                buffer.append(segment.substring(0, 3));
                buffer.append(thousandSeparator);
                segment = segment.substring(3);
            }

            buffer.append(segment);
            if (isNegative) {
                return "-" + buffer.toString();
            } else {
                return buffer.toString();
            }
        } else {
            return result.toString();
        }
    }

    public static Hashtable toHashtable(Object value) {
        value = ValueNode.unwrap(value);
        return value instanceof Hashtable ? (Hashtable) value : new Hashtable();
    }

    public static byte[] toBytes(Object value) {
        value = ValueNode.unwrap(value);
        return value instanceof byte[] ? (byte[]) value : StringUtil.getUtf8Bytes(toText(value));
    }

    public static boolean toBoolean(Object value) {
        if (value == null) {
            return false;
        } else {
            value = ValueNode.unwrap(value);
            if (value instanceof Boolean) {
                return ((Boolean) value).booleanValue();
            } else if (value instanceof Long) {
                return (Long) value != 0;
            } else {
                return value.toString().trim().toLowerCase().equals("true");
            }
        }
    }

    public static double toDouble(Object value) {
        if (value == null) {
            return 0.0D;
        } else {
            value = ValueNode.unwrap(value);
            if (value instanceof Long) {
                return ((Long) value).doubleValue();
            } else if (value instanceof Double) {
                return ((Double) value).doubleValue();
            } else if (value instanceof Boolean) {
                return ((Boolean) value).booleanValue() ? 1.0D : 0.0D;
            } else if (value instanceof byte[] && ((byte[]) value).length > 100) {
                return 0.0D;
            } else {
                double number = 0.0D;

                try {
                    String text = value.toString();
                    text = text.trim();
                    if (!StringUtil.isBlank(text) && text.contains(",")) {
                        throw new Exception();
                    }

                    number = Double.parseDouble(text);

                    return number;
                } catch (Exception e) {
                    return number;
                }
            }
        }
    }

    public static long toLong(Object value) {
        if (value == null) {
            return 0L;
        } else {
            value = ValueNode.unwrap(value);
            if (value instanceof Short) {
                return (long) (Short) value;
            } else if (value instanceof Byte) {
                return (long) (Byte) value;
            } else if (value instanceof Integer) {
                return (long) (Integer) value;
            } else if (value instanceof Long) {
                return (Long) value;
            } else if (value instanceof Double) {
                return ((Double) value).longValue();
            } else if (value instanceof Boolean) {
                return ((Boolean) value).booleanValue() ? 1L : 0L;
            } else {
                long number = 0L;

                try {
                    String text = value.toString();
                    text = text.trim();
                    number = (long) toDouble(text);

                    return number;
                } catch (Exception e) {
                    return number;
                }
            }
        }
    }

    public static Long toLongObject(Object value) {
        return value == null ? null : new Long(toLong(value));
    }

    public static String toText(Object value) {
        if (value == null) {
            return "";
        } else {
            value = ValueNode.unwrap(value);
            if (value == null) {
                return "";
            } else if (value instanceof Hashtable) {
                return "";
            } else if (value instanceof byte[]) {
                String text = StringUtil.bytesToString((byte[]) value);
                return text == null ? "" : text;
            } else {
                return value instanceof Double ? format("*0.0*", (Double) value, (String) null) : value.toString();
            }
        }
    }

    public static String toTextOrNull(Object value) {
        return value == null ? null : toText(value);
    }
}
