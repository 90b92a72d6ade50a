package app.events3;

/**
 * The payload of an event sent to the controller; getValue yields what it carries.
 */
public interface ControllerEvent {

    Object getValue();
}
