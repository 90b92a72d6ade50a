package app.core2;

import app.events3.ActionCallback;
import app.events3.Task;

/**
 * Runs the tasks scheduled by the state machine, each on a thread of its own.
 */
public class DayCellView implements ActionCallback {

    @Override
    public void accept(Task task) {
        Thread thread = new Thread(task::run, "task");
        thread.setDaemon(true);
        thread.start();
    }
}
