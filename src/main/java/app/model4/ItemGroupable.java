package app.model4;

public interface ItemGroupable {
}
