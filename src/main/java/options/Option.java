package options;

/**
 * One row of the options screen: its option id, its caption and the value text shown beside it.
 */
public abstract class Option {

    private final int id;
    private final String name;

    protected Option(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    /** The row caption. */
    public String getName() {
        return name;
    }

    /** The value text shown in the row; blank hides the value line. */
    public abstract String label();
}
