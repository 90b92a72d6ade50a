package app.radio;

/**
 * Listener reacting to value changes<br>
 */
public interface ValueListener {
    /**
     * idx says which entry changed; value carries its new text.
     */
    void onValueChanged(int idx, String value);

    void onValueSelected(int idx);
}
