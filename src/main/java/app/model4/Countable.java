package app.model4;

public interface Countable {
    int getItemCount();
}
