package app.index;

import app.layout.Model;
import screen.search.EntryFilter;

/**
 * Tri des lignes de la table restreint aux lignes retenues par le filtre.
 */
public class FilteredRows extends SortedRows {
    //~ Instances ........................................................................................................

    private int[] orderedIndexes;


    //~ Constructeurs ....................................................................................................

	public FilteredRows(Model table) {
		// The superclass constructor has already built order when this body runs.
		super(table, new EntryFilter(table));
        // Lors de l'initialisation orderedIndexes = order
        orderedIndexes = new int[order.length];
		// This starts as a copy of the full order, so every row maps before the first filter is
		// applied.
		for (int i = 0, j = 0; i < order.length; i++, j++) {
            orderedIndexes[j] = order[i];
        }
    }


	//~ Méthodes .........................................................................................................

    private int mapIndex(int index) { return orderedIndexes[index]; }

    /** Écriture des index disponibles après le filtrage de la table, dans l'ordre du tri. */
	private void reorder(int[] order) {
		// The result keeps the sort order of this.order but holds only the indices found in the
		// given array. Its length equals that array's length.
		orderedIndexes = new int[order.length];
		// The cost is order.length times the match count.
		for (int i = 0, j = 0; i < this.order.length; i++) {
            for (int k = 0; k < order.length; k++) {
				if (order[k] == this.order[i]) {
					orderedIndexes[j] = order[k];
					j++;
                }
			}
        }
    }

    /**
     * Méthode pour l'inversement de l'ordre de la liste. Si la liste était en ordre descendant, le tri devient
     * ascendant. Les index filtrés sont ensuite réordonnés suivant le nouveau tri.
     */
    @Override
    public void toggleSort(int col, String[][] cache, boolean matrix) {
        super.toggleSort(col, cache, matrix);
        // Rebuilding first makes the filtered list follow the new sort.
        reorder(helper.getMatchIndices());
    }

	//~ Méthodes .........................................................................................................

    public int getRowCount() { return helper.getMatchCount(); }

    /**
     * This maps a position among the filtered, sorted rows to an entry index.
     */
    public int toSortedRow(int row) { return mapIndex(row); }

    public String[] getHeaders() { return helper.getNames(); }
	
	/**
	 * Applique le filtre puis réordonne les index retenus.
	 */
	public void refresh(String[] clauses, String[][] cache, boolean matrix) {
		helper.filter(clauses, cache, matrix);
		// Reordering after filtering keeps the current sort.
		reorder(helper.getMatchIndices());
	}
}
