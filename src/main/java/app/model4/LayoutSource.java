package app.model4;

public interface LayoutSource {
    int getBackgroundColor(int index);
    byte getBackgroundShape(int index);
    boolean hasBackground(int index);
}
