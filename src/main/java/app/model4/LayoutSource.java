package app.model4;

public interface LayoutSource {
    int getBackgroundColor(int index);
    Object getBackgroundShape(int index);
    boolean hasBackground(int index);
}
