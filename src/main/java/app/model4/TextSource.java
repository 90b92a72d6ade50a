/*
 * Declares a per-index pinned flag and header text.
 */
package app.model4;

public interface TextSource {
    boolean isPinned(int index);
    String getHeaderText(int index);
}
