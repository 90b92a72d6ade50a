package app.manager;

public interface AppEnvironment {
}
