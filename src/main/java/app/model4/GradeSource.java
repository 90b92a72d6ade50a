/*
 * Declares a single per-index byte grade lookup.
 */
package app.model4;

public interface GradeSource {
    byte getGrade(int index);
}
