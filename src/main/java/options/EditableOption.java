package options;

import app.util.StringUtil;

/**
 * A text option edited in a single-input dialog; the row shows the text, or the default text
 * while it is blank.
 */
public class EditableOption extends Option {

    private String text;
    private final String heading;
    private final String okText;
    private final String cancelText;
    private final String defaultText;

    public EditableOption(int id, String text, String name, String heading, String okText, String cancelText, String defaultText) {
        super(id, name);
        this.text = text;
        this.heading = heading;
        this.okText = okText;
        this.cancelText = cancelText;
        this.defaultText = defaultText;
    }

    public String getTitle() {
        return getName();
    }

    /** The dialog text. */
    public String getHeading() {
        return heading;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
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
        return StringUtil.isBlank(text) ? defaultText : text;
    }
}
