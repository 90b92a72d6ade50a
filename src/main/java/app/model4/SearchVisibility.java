package app.model4;

public interface SearchVisibility {
    boolean isVisible();
}
