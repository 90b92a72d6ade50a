/*
 * Adds per-index byte arrays and attachment objects to grade and item data lookups.
 */
package app.model4;

public interface Cancellable extends GradeSource, ItemDataSource {
    byte[] getBytes(int index);

    Object getAttachment(int index);
}
