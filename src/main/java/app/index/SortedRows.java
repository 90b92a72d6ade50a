package app.index;

import app.layout.Model;
import app.menu.model.CategoryFlags;
import app.menu.model.DataStore;
import screen.search.EntryFilter;

/**
 * Classe principale servant à la gestion des tris (et positionnement). Elle s'appuie sur un modèle de type table
 * uniquement. Cette classe se compose de trois réseaux :
 *
 * <ul>
 * <li>un réseau de valeurs booléennes (cases à cocher) permettant de connaître si une colonne est sélectionnée pour le
 * tri.</li>
 * <li>une liste de valeurs booléennes indiquant si une colonne donnée est ordonnée de façon ascendante.</li>
 * <li>une liste de valeurs contenant l'ordre attribué à la liste. L'intérêt de ce réseau est de repérer l'ordre de la
 * liste sans pour autant modifier l'ordre original des éléments.</li>
 * </ul>
 */
public class SortedRows {
    //~ Instances ........................................................................................................

	protected final Model table;
	protected final boolean[] selected;
    protected final boolean[] ascending;
    protected final int[] order;
	protected final EntryFilter helper;
    
    //~ Constructeurs ....................................................................................................

	public SortedRows(Model table, EntryFilter helper) {
		boolean value;
        final int rows = table.getRowCount();

        this.table = table;
        selected = new boolean[rows];
        ascending = new boolean[rows];
        order = new int[table.getEntryCount()];
		this.helper = helper;

        boolean init = false; // Évite plusieurs colonnes triées au départ
		for (int i = 0; i < rows; i++) {
            CategoryFlags f = table.getRenderer(i).getFlags();
			// State 0 never counts as flagged. States 0 and 1 start ascending, and any other state
			// starts descending.
			value = f.getState() == 0 ? false : f.isFlagged();
			// Only the first flagged column keeps its selection.
			selected[i] = init ? false : value;
			ascending[i] = f.getState() == 1 || f.getState() == 0;
			if (value) {
				init = true;
			}
        }
        if (!init) {
        	selected[0] = true; // Aucune colonne marquée : tri sur la première
		}
		// order is filled before the constructor returns. cache is null here, so matrix must be
		// false.
		rebuild(null, false);
    }

	/**
	 * Crée une entrée pour la classe <code>IndexEntry</code>. Le premier paramètre est l'index des données. Les
	 * arguments de clé sont forcés comme en dessous :
	 *
	 * <ul>
	 * <li>key = null</li>
     * <li>useKey = false</li>
	 * <li>reverseKey = true</li>
	 * </ul>
	 */
    private IndexEntry createEntry(int index, String value, boolean ascending, byte type) {
		// With useKey false, only the value comparison ever runs.
		return new IndexEntry(index, value, ascending, type, false, null, true);
    }

    /** Cette méthode est toujours exécutée lorsqu'il y a une transformation des données de la table. */
    private void rebuild(String[][] cache, boolean matrix) {
        // Recherche de la colonne sélectionnée, -1 si aucune
        int col = 0;
        
        while (col < selected.length && !selected[col]) {
			col++;
        }
        // Only the first selected column drives the sort.
        col = col == selected.length ? -1 : col;
        int size = table.getEntryCount(), entries = col == -1 ? 0 : size;

        if (entries != 0) {
		// Recréation des entrées suivant les données (effacement du précédent tri)
            IndexEntry[] e = new IndexEntry[entries];
			CategoryFlags f = table.getRenderer(col).getFlags();

        for (int i = 0; i < e.length; i++) {
            DataStore db = table.getIcon(i);
            byte type = f.getType();
				// With matrix set, cache must hold one row per entry, indexed as [entry][column].
				// Otherwise the value is read by column name from the entry's DataStore.
				e[i] = createEntry(i, matrix ? cache[i][col] : db.getString(f.getName()), ascending[col], type);
        }
        Sorter.sortArray(e);
        for (int i = 0; i < size; i++) {
				// order[i] holds the entry index shown at sorted position i; e.g. order {2,0,1}
				// shows entry 2 first.
				order[i] = e[i] != null ? e[i].index : i;
        }
		} else {
			for (int i = 0; i < size; i++) {
				// With no selected column, the identity order is used.
				order[i] = i;
			}
        }
    }

    /**
     * Méthode pour inverser l'ordre de la liste. Si la liste était en ordre descendant, le tri devient ascendant.
     * Inversement, cette méthode resonne pareillement. Les listes indépendantes de cette table sont recalculées de
     * façon automatique.
     *
     * @param col colonne de la table devant être inversée
     */
    public void toggleSort(int col, String[][] cache, boolean matrix) {
        for (int i = 0; i < selected.length; i++) {
            if (i == col) {
                selected[i] = true;
                ascending[i] = !ascending[i];
            } else {
                selected[i] = false;
			}
        }
		rebuild(cache, matrix);
    }

    /**
     * Indique si la colonne est triée de façon ascendante.
     *
     * @param index Index désignant la colonne de la table à contrôler.
     */
    public boolean isAscending(int index) { return ascending[index]; }
}
