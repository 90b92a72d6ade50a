package header;

/**
 * Listener of the header bar's title; HeaderBar accepts one but calls no members of it.
 */
public interface TitleBarListener {
}
