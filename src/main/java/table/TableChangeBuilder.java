package table;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import app.bluetooth.callback.ConnectionListener;
import app.bluetooth.callback.StateCallback;
import app.control.DeviceController;
import app.events2.ChangeTracker;
import app.radio.BaseScreenView;
import change.ChangeRecord;
import model.Span;

/**
 * The changes of a table screen's model since its view was last updated. The model records them by
 * key while answers come and go (rows added, cells removed, changed answers); when the page takes
 * the change record (TableScreen.buildChangeEvent) the keys are turned into rows and cells, and
 * dispatch hands them to a table view through its DeviceController hooks.
 */
public class TableChangeBuilder extends ChangeRecord {
    /** Client key of an added row to the key of its first answer. */
    private final Hashtable insertedRows = new Hashtable();
    /** Keys of the removed answers, each stored as its own value. */
    private final Hashtable removedKeys = new Hashtable();
    private final Vector removedRowKeys = new Vector();
    private final Vector changedKeys = new Vector();
    private final Vector sortValueKeys = new Vector();
    private final Vector removals = new Vector();
    private final Vector insertions = new Vector();
    private final Vector changes = new Vector();
    private final Vector removedRows = new Vector();
    private Span anchor;
    private Span marked;
    private int selectedRow = -1;
    private int detailRow = -1;
    private int focusedRow = -2;
    private boolean detailClosed;
    private boolean reload;
    private int sortColumn = -1;
    private String[] filterValues;

    public TableChangeBuilder(int index, ChangeTracker owner) {
        super(index, owner);
    }

    private static String[] keys(Hashtable table) {
        String[] result = new String[table.size()];
        int i = 0;
        for (Enumeration e = table.elements(); e.hasMoreElements(); i++) {
            result[i] = (String) e.nextElement();
        }
        return result;
    }

    @Override
    public void markChanged(String key) {
        super.markChanged(key);
        if (!changedKeys.contains(key)) {
            changedKeys.addElement(key);
        }
    }

    /** A new row, seen first through the answer with answerKey. */
    public void addRow(String clientKey, String answerKey) {
        insertedRows.put(clientKey, answerKey);
        fireStateChange();
    }

    public boolean containsRow(String clientKey) {
        return insertedRows.containsKey(clientKey);
    }

    /** A row beyond the preloaded limit is not shown: a pending add of it is dropped. */
    public void skipRow(String clientKey) {
        insertedRows.remove(clientKey);
    }

    /** The answer answerKey of the row clientKey was removed. */
    public void removeCell(String clientKey, String answerKey) {
        removedKeys.put(answerKey, answerKey);
        changedKeys.removeElement(answerKey);
        if (!removedRowKeys.contains(clientKey)) {
            removedRowKeys.addElement(clientKey);
        }
        markRemoved(answerKey);
    }

    /** A row's sort value changed: the row order is built anew. */
    public boolean hasCallback() {
        return !sortValueKeys.isEmpty();
    }

    /** The keys of the first answers of the added rows. */
    public String[] getInsertedKeys() {
        return keys(insertedRows);
    }

    public String[] getRemovedKeys() {
        return keys(removedKeys);
    }

    public String[] getRemovedRowKeys() {
        String[] result = new String[removedRowKeys.size()];
        removedRowKeys.copyInto(result);
        return result;
    }

    /** The changed answers that have a cell in positions. */
    public String[] getChangedKeys(Hashtable positions) {
        Vector found = new Vector();
        for (int i = 0; i < changedKeys.size(); i++) {
            if (positions.containsKey(changedKeys.elementAt(i))) {
                found.addElement(changedKeys.elementAt(i));
            }
        }
        String[] result = new String[found.size()];
        found.copyInto(result);
        return result;
    }

    public void addRemoval(int row) {
        removals.addElement(Integer.valueOf(row));
    }

    public void addInsertion(int row) {
        insertions.addElement(Integer.valueOf(row));
    }

    public void addChange(Span cell) {
        changes.addElement(cell);
    }

    public void removeRow(int row) {
        removedRows.addElement(Integer.valueOf(row));
    }

    public void setAnchor(Span cell) {
        this.anchor = cell;
    }

    public void setMarked(Span cell) {
        this.marked = cell;
    }

    public void selectRow(int row) {
        this.selectedRow = row;
        fireStateChange();
    }

    public void openDetail(int row) {
        this.detailRow = row;
        this.detailClosed = false;
        fireStateChange();
    }

    public void closeDetail() {
        this.detailClosed = true;
        this.detailRow = -1;
        fireStateChange();
    }

    /** The row to focus after a reload; -1 when it is gone. */
    public void focusRow(int row) {
        this.focusedRow = row;
        fireStateChange();
    }

    public void refreshColumns() {
        reload();
    }

    public void refreshHeaders() {
        reload();
    }

    public void refreshFilters() {
        reload();
    }

    public void refreshSorting() {
        reload();
    }

    public void markSortValueChanged(String key) {
        if (!sortValueKeys.contains(key)) {
            sortValueKeys.addElement(key);
        }
        reload();
    }

    private void reload() {
        reload = true;
        fireStateChange();
    }

    public void setFilterValues(String[] values) {
        this.filterValues = values;
        fireStateChange();
    }

    public String[] getFilterValues() {
        return filterValues;
    }

    public void setSortColumn(int column) {
        this.sortColumn = column;
    }

    public int getSortColumn() {
        return sortColumn;
    }

    @Override
    public void clear() {
        super.clear();
        insertedRows.clear();
        removedKeys.clear();
        removedRowKeys.removeAllElements();
        changedKeys.removeAllElements();
        sortValueKeys.removeAllElements();
        clearResolved();
        selectedRow = -1;
        detailRow = -1;
        focusedRow = -2;
        detailClosed = false;
        reload = false;
        filterValues = null;
        sortColumn = -1;
    }

    /** Drops the rows and cells resolved from the keys; the model resolves them again. */
    public void clearResolved() {
        removals.removeAllElements();
        insertions.removeAllElements();
        changes.removeAllElements();
        removedRows.removeAllElements();
        anchor = null;
        marked = null;
    }

    /**
     * A table view gets the removed and added rows, the changed cells, the detail view and the
     * selection through its hooks, then the general update of ChangeRecord.
     */
    @Override
    public void dispatch(ConnectionListener view, StateCallback screen, BaseScreenView host) {
        if (view instanceof DeviceController && isChanged()) {
            DeviceController table = (DeviceController) view;
            for (int i = 0; i < removals.size(); i++) {
                table.removeTableRow(((Integer) removals.elementAt(i)).intValue());
            }
            for (int i = 0; i < removedRows.size(); i++) {
                table.removeTableRow(((Integer) removedRows.elementAt(i)).intValue());
            }
            for (int i = 0; i < insertions.size(); i++) {
                table.addTableRow(((Integer) insertions.elementAt(i)).intValue());
            }
            for (int i = 0; i < changes.size(); i++) {
                Span cell = (Span) changes.elementAt(i);
                table.updateTableCell(cell.getStart(), cell.getEnd());
            }
            if (reload) {
                table.refreshAllItems();
            }
            if (detailClosed) {
                table.showTableView();
            }
            if (detailRow >= 0) {
                table.showDetailView(detailRow);
            }
            if (selectedRow >= 0) {
                table.selectAndScrollToRow(selectedRow);
            }
            if (focusedRow >= 0) {
                table.scrollToRow(focusedRow, 0);
            }
            if (anchor != null) {
                table.focusCell(anchor.getStart(), anchor.getEnd());
            }
            if (marked != null) {
                table.scrollToRow(marked.getStart(), marked.getEnd());
            }
            table.updateSwitchButton();
        }
        super.dispatch(view, screen, host);
    }
}
