package app.events2;

/**
 * The switch-view button of a screen was clicked.
 */
public class SwitchViewEvent extends ClickData {
    public SwitchViewEvent(int id) {
        super(id);
    }

    public SwitchViewEvent(int id, boolean flag) {
        super(id, flag);
    }
}
