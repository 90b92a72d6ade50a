package tablefield;

/**
 * A table of the main menu that lays itself out again for a column group (or width) it is given.
 */
public interface TableEventListener {
    void reloadForGroup(int groupIndex);
}
