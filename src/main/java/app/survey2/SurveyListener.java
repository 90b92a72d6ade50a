/*
 * Page-level setters for enabled, visible and first or last text state, each optionally firing a
 * change event.
 */
package app.survey2;

public interface SurveyListener {
    void setEnabledState(boolean enabled, boolean fireEvent);

    void setFirstText(String text, boolean fireEvent);

    void setLastText(String text, boolean fireEvent);

    void setVisibleState(boolean visible, boolean fireEvent);
}
