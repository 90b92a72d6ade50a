package header;

/**
 * Listener of the header bar's title (HeaderBar.setTitleBarListener, which ignores it).
 */
public interface TitleBarListener {
}
