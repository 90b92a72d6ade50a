package app.form2;

import app.events3.ControllerEvent;
import app.events3.EventSink;

// Event sink that ignores all events; direct actions must not reach it.
public class NullActionHandler implements EventSink {

    /**
     * Always 0 for this handler.
     */
    public int getStateId() {
        return 0;
    }

    public void acknowledge(long id) {
        
    }

    public boolean isWaiting() {
        return false;
    }

    public void deliverNext(int command, int param) {
        throw new RuntimeException("performInternal() should not be called!");
    }

    public void markDone(long id) {
        
    }

    /**
     * Always returns 1 and ignores the event, as enqueue, acknowledge and markDone ignore theirs.
     */
    public int handleEvent(int command, int param, ControllerEvent event) {
        return 1;
    }

    public void enqueue(int command, int param, ControllerEvent event, int extra) {
        
    }

    /**
     * Throws like deliverNext, so a delivery sent here fails at once and is not dropped.
     */
    public void deliver(int command, int param, ControllerEvent event) {
        throw new RuntimeException("performInternal() should not be called!");
    }

}
