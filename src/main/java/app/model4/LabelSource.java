/*
 * Declares a per-index lookup that returns a single LabelSpec.
 */
package app.model4;

import app.form4.LabelSpec;

public interface LabelSource {
    LabelSpec getLabelSpec(int index);
}
