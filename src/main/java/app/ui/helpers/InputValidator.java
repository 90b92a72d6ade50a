/*
 * Checks whether a form field's text is acceptable for its numeric field-type code, with validate
 * dispatching to one private check per type. Every check accepts blank input, and validate accepts
 * anything when the field is not mandatory, so only non-blank text in a mandatory field can fail.
 */
package app.ui.helpers;

import app.util.StringUtil;
import app.util.UrlChecker;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class InputValidator {

    private static boolean matchesLibraryPattern(String str) {
        return UrlChecker.matchesLibraryPattern(str);
    }

    /**
     * Blank text passes, a null option array fails, and an empty array accepts any value;
     * otherwise the text must equal one element exactly and case-sensitively, e.g. "b" passes
     * against {"a","b"} but "B" fails.
     */
    private static boolean isInOptions(String str, String[] optionItems) {
        if (StringUtil.isBlank(str)){
            return true;
        }
        else if (optionItems == null) {
            return false;
        }
        else if (optionItems.length == 0) {
            return true;
        }
        else {
            List<String> options = Arrays.asList(optionItems);
            return options.contains(str);
        }
    }

    private static boolean isValidDecimal(String str) {
        if (StringUtil.isBlank(str)){
            return true;
        }
        else if (str.equals("-")) {
            return false;
        }
        else {
            try {
                // A comma becomes a dot first, so "3,5" parses as 3.5; any parse failure returns
                // false.
                Double.parseDouble(str.replace(",", "."));
                return true;
            } catch (Exception exception) {
                return false;
            }
        }
    }

    private static boolean isValidText(String str) {
        if (StringUtil.isBlank(str)){
            return true;
        }
        else {
            return UrlChecker.isValidText(str);
        }
    }

    public static boolean validate(String text, byte textfieldType, boolean isMandatory, String[] options) {
        // Non-mandatory fields skip the type checks entirely, even when the text is not blank.
        if (!isMandatory){
            return true;
        }
        switch (textfieldType) {
            case 1:
                return isValidText(text);
            case 4:
                return isValidUrl(text);
            case 3:
                return isValidPhone(text);
            case 5:
                return isValidDecimal(text);
            case 2:
            case 35:
                return isValidInteger(text);
            case 29:
                return isInOptions(text, options);
            // Unlisted type codes are not checked and always pass.
            default:
                return true;
        }
    }

    private static boolean isValidInteger(String str) {
        if (StringUtil.isBlank(str)){
            return true;
        }
        else if (str.equals("-")) {
            return false;
        }
        else {
            try {
                // Only values that fit in a long pass, so "9223372036854775808" fails, and so does
                // "1.5".
                Long.parseLong(str);
                return true;
            } catch (Exception e) {
                return false;
            }
        }
    }

    private static boolean isValidPhone(String str) {
        if (StringUtil.isBlank(str)){
            return true;
        }
        return matchesLibraryPattern(str);
    }

    private static boolean isValidUrl(String str) {
        if (StringUtil.isBlank(str)){
            return true;
        }
        // One of the listed schemes, matched case-insensitively, must be followed by "://" and
        // then only the listed characters; a space anywhere makes the whole string fail.
        String expression = "^(?i)(https?|ftp|telnet|file|btspp|socket|datagram|gps|comm|nokiacomm|exec|lib|crash|webapp)" +
                "(://)[0-9a-zA-Z_!~\\*'\\.\\/:\\%\\@\\?\\=\\&\\+\\-$;|\\[\\]]*$";
        Pattern pattern = Pattern.compile(expression);
        String lowerCaseStr = str.toLowerCase();
        return pattern.matcher(lowerCaseStr).matches();
    }

}
