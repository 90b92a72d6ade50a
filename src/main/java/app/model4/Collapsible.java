package app.model4;

public interface Collapsible {
    boolean isCompact(int index);
    boolean isCompactLayout();
    boolean isInline(int index);
    boolean isWrap(int index);
}
