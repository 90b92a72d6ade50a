package app.bus;

import messaging.EventMessage;

/**
 * The page that hosts the screen models: it delivers external events to them and is told which
 * navigation their answers trigger.
 */
public interface EventBus {
    void onMessage(EventMessage msg);

    /** True makes OK (forward) pending, false makes back pending. */
    void setForwardEnabled(boolean forward);
}
