package options;

/**
 * An action of the options screen (a reset, an optimization) confirmed in a dialog.
 */
public class ActionItem extends Option {

    private final String information;
    private final String text;
    private final String okText;
    private final String cancelText;
    private final String activeText;
    private final String inactiveText;
    private final boolean selected;

    public ActionItem(int id, String name, String information, String text, String okText, String cancelText, String activeText,
                      String inactiveText, boolean selected) {
        super(id, name);
        this.information = information;
        this.text = text;
        this.okText = okText;
        this.cancelText = cancelText;
        this.activeText = activeText;
        this.inactiveText = inactiveText;
        this.selected = selected;
    }

    public String getTitle() {
        return information;
    }

    /** The dialog text. */
    public String getText() {
        return text;
    }

    /** The cancel button text. */
    public String getDescription() {
        return cancelText;
    }

    /** The OK button text. */
    public String getLabel() {
        return okText;
    }

    @Override
    public String label() {
        return selected ? activeText : inactiveText;
    }
}
