package app.events2;

/**
 * A change of a screen's layout state (code 236), such as a sort or a row selection: the
 * screen's index in the page.
 */
public class StateChangeData {
    private final int index;

    public StateChangeData(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
