package app.events2;

public interface ChangeAcceptor {
}
