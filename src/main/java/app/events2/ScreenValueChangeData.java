package app.events2;

public class ScreenValueChangeData {
}
