package app.index;

import app.quiz.model.QuizData;
import model.PositionException;
import screen.search.ScreenFilter;

/**
 * Classe principale servant à la gestion des tris (et positionnement). Elle s'appuie sur un modèle de type table
 * uniquement. Cette classe se compose de trois réseaux :
 *
 * <ul>
 * <li>un réseau de valeurs booléennes (cases à cocher) permettant de savoir si une colonne est sélectionnée pour le
 * tri.</li>
 * <li>une liste de valeurs booléennes indiquant si une colonne donnée est ordonnée de façon ascendante.</li>
 * <li>une liste de valeurs contenant l'ordre attribué à la liste. L'intérêt de ce réseau est de retenir l'ordre de la
 * liste sans pour autant modifier l'ordre original des éléments.</li>
 * </ul>
 */
public class RowOrder {
    //~ Instances ........................................................................................................

    protected final boolean[] ascending;
    protected final boolean[] selected;
    protected final int[] order;
    protected final ScreenFilter helper;
    protected final QuizData table;

    //~ Constructeurs ....................................................................................................

    public RowOrder(QuizData table, ScreenFilter helper) {
        int columns = table.getColumnCount();

        this.table = table;
        selected = new boolean[columns];
        ascending = new boolean[columns];
        order = new int[table.getEntryCount()];
        this.helper = helper;

        for (int i = 0; i < columns; i++) {
            // A column is selected when its id equals the table's selected column. If several
            // match, rebuild uses only the first.
            selected[i] = table.getSelectedColumn() == table.getColumnId(i);
            ascending[i] = !table.isDescending(i);
        }
        rebuild(null, false);
    }

    /**
     * Crée une entrée pour <code>IndexEntry</code>. Le premier paramètre est l'index des données. Cette méthode
     * équivaut à <code>createEntryWithKey</code> avec les arguments de clé forcés comme ci-dessous :
     *
     * <ul>
     * <li>key = null</li>
     * <li>useKey = false</li>
     * <li>reverseKey = true</li>
     * </ul>
     */
    private IndexEntry createEntry(int index, String value, boolean ascending, byte type) {
        return new IndexEntry(index, value, ascending, type, false, null, true);
    }

    /**
     * Crée une entrée pour <code>IndexEntry</code> avec tous les arguments de clé. Utilisée par
     * <code>rebuild()</code>.
     */
    private IndexEntry createEntryWithKey(int index, String value, boolean ascending, byte type, boolean useKey,
            String key, boolean reverseKey) {
        return new IndexEntry(index, value, ascending, type, useKey, key, reverseKey);
    }


    /** Cette méthode est toujours exécutée lorsqu'il y a une transformation des données de la table. */
    private void rebuild(String[][] cache, boolean matrix) {
        // Recherche de la colonne sélectionnée, -1 si aucune
        int col = 0;

        while (col < selected.length && !selected[col]) {
            col++;
        }
        col = col == selected.length ? -1 : col;

        if (col != -1) {
            final int rows = table.getEntryCount();

            // Re-création des entrées suivant les données (effacement du précédent tri)
            IndexEntry[] entries = new IndexEntry[rows];
            // reverseKey receives !reversed, so compareTo negates key order exactly when
            // table.isReversed() is true.
            boolean reversed = table.isReversed();
            boolean using = table.hasKeys();

            for (int i=0; i < table.getEntryCount(); i++ ) {
                try {
                    byte type = table.getType(i, col);
                    String value = matrix ? cache[i][col] : table.getText(i, col);
                    if (using) {
                        entries[i] =
                                createEntryWithKey(
                                i, value, ascending[col], type, true, table.getKey(i), !reversed);
                    } else {
                        entries[i] = createEntry(i, value, ascending[col], type);
                    }
                } catch (PositionException pe) {
                                // A PositionException leaves the value null with type 0, so that
                                // row follows the null rule: last when ascending, first when
                                // descending.
                                if (using) {
                                    entries[i] =
                                            createEntryWithKey(
                                            i, null, ascending[col], (byte)0, true, table.getKey(i), !reversed);
                                } else {
                                    entries[i] = createEntry(i, null, ascending[col], (byte)0);
                                }
        }
            }
            Sorter.sortArray(entries);
            for (int i = 0; i < rows; i++) {
                order[i] = entries[i] != null ? entries[i].index : i;

            }
        } else if (table.hasKeys()) {
            // Re-création des entrées suivant les clés (effacement du précédent tri)
            int size = table.getEntryCount();
            IndexEntry[] entries = new IndexEntry[size];
            boolean reversed = table.isReversed();

            for (int i = 0; i < table.getEntryCount(); i++) {
                String key = table.getKey(i);
                // Without a sorted column, rows sort by key alone. The key also serves as the
                // value, and order is ascending unless table.isReversed().
                entries[i] =
                        createEntryWithKey(i, key, !reversed, (byte)0, true, key,
                        !reversed);

            }

            Sorter.sortArray(entries);
            for (int i = 0; i < size; i++) {
                order[i] = entries[i] != null ? entries[i].index : i;

            }
        } else {
            for (int i = 0; i < table.getEntryCount(); i++) {
                order[i] = i;
            }
        }
    }

    //~ Méthodes .............................................................................................................


    /** Indique s'il existe une rangée suivante retenue par le filtre dans l'ordre du tri. */
    public boolean hasNext(int index) { return next(index) != index; }

    /** Indique s'il existe une rangée précédente retenue par le filtre dans l'ordre du tri. */
    public boolean hasPrevious(int index) { return previous(index) != index; }

    public boolean isSelected(int index) { return selected[index]; }

    /** Rangée suivante retenue par le filtre dans l'ordre du tri, ou la rangée elle-même s'il n'y en a pas. */
    public int next(int index) {
        // This is a linear search for the row's position in the sorted order. An index not found
        // in order is returned unchanged.
        for (int i=0; i < order.length; i++) {
            if (order[i] == index) {
                // Saute les rangées non retenues par le filtre
                while (i < order.length-1 && !helper.isMatch(order[i+1])) {
                    i++;
                }
                return i < order.length-1 ? order[++i] : index;
            }
        }
        return index;
    }

    /** Rangée précédente retenue par le filtre dans l'ordre du tri, ou la rangée elle-même s'il n'y en a pas. */
    public int previous(int index) {
        for (int i=0; i < order.length; i++) {
            if (order[i] == index) {
                // Rows rejected by helper are skipped. If no earlier row matches, the row itself
                // is returned.
                while (i > 0 && !helper.isMatch(order[i-1])) {
                    i--;
                }
                return i > 0 ? order[--i] : index;
            }
        }
        return index;
    }

    /**
     * Sélectionne une unique colonne pour le tri avec l'ordre donné, puis reconstruit la liste ordonnée.
     *
     * @param index index désignant la colonne de la table à contrôler
     * @param descending <code>true</code> si la liste est descendante
     */
    public void select(int index, boolean descending, String[][] cache, boolean matrix) {
        for (int i = 0; i < selected.length; i++) {
            if (i == index) {
                selected[i] = true;
                ascending[i] = !descending;
            } else {
                selected[i] = false;
            }
        }
        rebuild(cache, matrix);
    }

    /**
     * Sélectionne une unique colonne pour le tri en inversant son ordre : si la liste était ASC, le tri devient DESC
     * et inversement. Reconstruit ensuite la liste ordonnée.
     */
    public void toggleSort(int index, String[][] cache, boolean matrix) {
        for (int i = 0; i < selected.length; i++) {
            if (i == index) {
                selected[i] = true;
                ascending[i] = !ascending[i];
            } else {
                selected[i] = false;
            }
        }
        rebuild(cache, matrix);
    }

    public boolean isAscending(int index) {
        return ascending[index]; }
    //~ Constructeurs ....................................................................................................

    public RowOrder(QuizData table, ScreenFilter helper, byte cid, boolean descending) {
        int columns = table.getColumnCount();

        this.table = table;
        selected = new boolean[columns];
        ascending = new boolean[columns];
        order = new int[table.getEntryCount()];
        this.helper = helper;

        for (int i = 0; i < columns; i++) {
            // Sélectionne la colonne donnée avec l'ordre demandé
            selected[i] = i == cid;
            // cid is compared with the column position, not with a column id as in the first
            // constructor.
            ascending[i] = i == cid ? !descending : !table.isDescending(i);
        }
        rebuild(null, false);
    }

    public RowOrder(RowOrder original, ScreenFilter helper, String[][] cache) {
        table = original.table;
        // selected and ascending are copies of the original's arrays. select or toggleSort on
        // either object changes only that object, which rebuilds its own order.
        selected = original.selected.clone();
        ascending = original.ascending.clone();
        order = new int[table.getEntryCount()];
        this.helper = helper;

        // The order is built from table data, not from cache.
        rebuild(null, false);
    }
}
