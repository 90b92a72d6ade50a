package options;

/**
 * An on/off option; tapping its row sends the inverted state.
 */
public class BooleanOption extends Option {

    private final boolean checked;
    private final String yesText;
    private final String noText;

    public BooleanOption(int id, String name, boolean checked, String yesText, String noText) {
        super(id, name);
        this.checked = checked;
        this.yesText = yesText;
        this.noText = noText;
    }

    public boolean isChecked() {
        return checked;
    }

    /** The state the option takes when toggled. */
    public boolean isUnchecked() {
        return !checked;
    }

    @Override
    public String label() {
        return checked ? yesText : noText;
    }
}
