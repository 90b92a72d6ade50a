package app.events2;

/**
 * A click on a screen's element (code 244): the screen's index and a flag.
 */
public class ClickData {
    private final int id;
    private final boolean flag;

    public ClickData() {
        this(0, false);
    }

    public ClickData(int id) {
        this(id, false);
    }

    public ClickData(int id, boolean flag) {
        this.id = id;
        this.flag = flag;
    }

    public int getId() {
        return id;
    }

    public boolean isFlag() {
        return flag;
    }
}
