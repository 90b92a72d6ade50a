package app.manager;

public class ManagerFactory {
}
