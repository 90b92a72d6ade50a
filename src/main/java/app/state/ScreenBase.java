package app.state;

public abstract class ScreenBase {
}
