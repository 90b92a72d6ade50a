package app.events3;

import java.util.Vector;

/**
 * First in, first out: enqueue appends at the end and dequeue takes index 0.
 */
public class EventQueue {
    private final Vector events = new Vector();

    /**
     * Queue up an event for future processing
     * @param event the event to queue
     */
    public void enqueue(ExternalEventData event) {
        events.add(event);
    }

    /**
     * clear all the events
     */
    public void clear() {
        events.clear();
    }

    /**
     * check if there are events available
     * @return true when at least one event is queued
     */
    public boolean hasEvents() {
        return events.size() > 0;
    }

    /**
     * dequeue a single event
     * @return the oldest queued event, or null when the queue is empty
     */
    public ExternalEventData dequeue() {
        if(hasEvents()){
            // Removing the front shifts the rest down; an empty queue yields null rather than an
            // exception.
            ExternalEventData event  = (ExternalEventData) events.get(0);
            events.remove(0);
            return event;
        }
        return null;
    }
}
