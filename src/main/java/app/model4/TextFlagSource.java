/*
 * Declares a per-index fixed flag and footnote text.
 */
package app.model4;

public interface TextFlagSource {
    boolean isFixed(int index);
    String getFootnote(int index);
}
