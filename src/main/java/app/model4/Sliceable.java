package app.model4;

public interface Sliceable {
    int getResultMode();
}
