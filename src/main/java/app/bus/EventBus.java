package app.bus;

public interface EventBus {
}
