/*
 * Declares a per-index lookup that returns an array of LabelSpec.
 */
package app.model4;

import app.form4.LabelSpec;

public interface LabelArraySource {
    LabelSpec[] getLabelSpecs(int index);
}
