/*
 * Declares a per-index int step and a disabled flag.
 */
package app.model4;

public interface StepSource {
    int getStep(int index);

    boolean isDisabled(int index);
}
