package app.manager;

public class AppSettings {
}
