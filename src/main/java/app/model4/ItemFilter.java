package app.model4;

public interface ItemFilter {
}
