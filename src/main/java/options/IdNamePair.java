package options;

/**
 * A choice of a platform option: its id and its label.
 */
public class IdNamePair {

    private final int id;
    private final String name;

    public IdNamePair(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
