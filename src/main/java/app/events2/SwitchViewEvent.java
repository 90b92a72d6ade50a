package app.events2;

public class SwitchViewEvent {
}
