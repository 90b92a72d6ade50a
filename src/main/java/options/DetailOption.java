package options;

/**
 * A secret option (a password) entered in a masked dialog; the row shows whether one is set.
 */
public class DetailOption extends Option {

    private final String summary;
    private final String okText;
    private final String cancelText;
    private final String activeText;
    private final String inactiveText;
    private final boolean active;
    private String hint;

    public DetailOption(int id, String summary, String name, String okText, String cancelText, String activeText, String inactiveText,
                        boolean active, String hint) {
        super(id, name);
        this.summary = summary;
        this.okText = okText;
        this.cancelText = cancelText;
        this.activeText = activeText;
        this.inactiveText = inactiveText;
        this.active = active;
        this.hint = hint;
    }

    public String getTitle() {
        return getName();
    }

    /** The information text. */
    public String getSummary() {
        return summary;
    }

    /** The entered text. */
    public String getHint() {
        return hint;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    /** The cancel button text. */
    public String getNote() {
        return cancelText;
    }

    /** The OK button text. */
    public String getLink() {
        return okText;
    }

    @Override
    public String label() {
        return active ? activeText : inactiveText;
    }
}
