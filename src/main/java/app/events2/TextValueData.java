package app.events2;

/**
 * Search text typed on a question screen (code 235): the screen's index, and the text, or one
 * value per column for a table search.
 */
public class TextValueData {
    private final int id;
    private final String text;
    private final String[] values;

    public TextValueData(int id, String text) {
        this.id = id;
        this.text = text;
        this.values = null;
    }

    public TextValueData(int id, String[] values) {
        this.id = id;
        this.text = null;
        this.values = values;
    }

    public int getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public String[] getValues() {
        return values;
    }
}
