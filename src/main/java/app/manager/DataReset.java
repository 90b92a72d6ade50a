package app.manager;

public class DataReset {
}
