/*
 * Declares string conversions such as strip, normalize, parse, pad, mask and number formatting,
 * plus name, locale, aliases and separator; parse and the byte-flagged calls may throw.
 */
package app.text2;

public interface TextCodec {
    String strip(String value);

    String getName();

    String getLocale();

    String[] getAliases();

    String formatNumber(long value, byte b) throws Exception;

    String parse(String value) throws Exception;

    String normalize(String value);

    void setPrefix(String s) throws Exception;

    char getSeparator();

    String pad(String value, byte b) throws Exception;

    String mask(String value, byte b) throws Exception;
}
