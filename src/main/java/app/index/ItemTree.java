/*
 * Turns the table's display order into a flat list of rows for a grouped list screen, placing a
 * header row before each run of items that share a group name. Each row's data is spread over
 * parallel arrays indexed by row position, so every array is written at the same index in one
 * pass. The constructors build rows from the full order; reload, select and toggleSort let the
 * superclass and helper refilter or resort, then rebuild rows from the helper's match indices.
 * With alternating rows on, each row also gets a color based on its distance from the header above
 * it.
 */
package app.index;

import app.model2.Color2;
import app.quiz.model.QuizData;
import app.util.StringUtil;

import java.util.Hashtable;

import screen.search.ScreenFilter;

public class ItemTree extends RowOrder {

    /**
     * Kind code for header rows; data rows use kind 0, which is also the default value of any slot
     * not yet written.
     */
    private final static int SECTION_HEADER = 1;

    private String[] itemNames;

    private Color2[] itemValues;

    /**
     * Table id shown in each row, or -1 for a header row; indexOfId and canSelect rely on that
     * marker.
     */
    private int[] itemIds;

    private int[] itemKinds;

    /**
     * Row color from the theme, filled by computeLevel only when hierarchical is set; otherwise
     * every slot stays 0.
     */
    private int[] itemLevels;

    private byte[] itemFlags;

    private int[] itemSortKeys;

    private final boolean groupHeaders;

    private final boolean hierarchical;

    /**
     * Number of slots added to each array beyond the item count, taken from the helper and also
     * added in getCount; each header row takes one of these slots, so it must cover every header
     * written.
     */
    private int extraCount;

    /*
     * Builds the rows, inserting a header row where the group name changes.
     */

    public ItemTree(QuizData list) {

        super(list, new ScreenFilter(list));
        extraCount = helper.getFilteredCount();
        itemIds = new int[order.length + extraCount];
        itemKinds = new int[order.length + extraCount];
        itemLevels = new int[order.length + extraCount];
        itemNames = new String[order.length + extraCount];
        itemSortKeys = new int[order.length + extraCount];
        itemFlags = new byte[order.length + extraCount];
        itemValues = new Color2[order.length + extraCount];
        groupHeaders = list.isGrouped();
        hierarchical = list.hasAlternatingRows();
        String currentHeader = null;
        int writeIndex = 0;
        int position = 0;

        // position walks the display order while writeIndex walks the rows, and the two drift
        // apart by one for each header. Example: order [7, 8, 9] with groups A, A, B gives rows
        // header A, 7, 8, header B, 9, so item 9 lands at row 4.
        while (position < order.length) {

            String header = table.getGroupName(order[position]);

            // A header is written only when grouping is on and the group name is non-null and
            // differs from the last one; consecutive items with the same name share one header.
            if (groupHeaders && !StringUtil.equalsNullSafe(currentHeader, header) && header != null) {

                itemIds[writeIndex] = -1;
                itemKinds[writeIndex] = SECTION_HEADER;
                itemNames[writeIndex] = header;
                itemValues[writeIndex] = table.getGroupStyle(order[position]);

                itemFlags[writeIndex] = table.getGroupFlags(order[position]);
                itemSortKeys[writeIndex] = table.getGroupSortKey(order[position]);

                writeIndex++;

                currentHeader = header;

            }

            // Clearing currentHeader on a null group means the next named group always gets a new
            // header, even if it repeats the name seen before. Example: groups A, null, A yield
            // two A headers.
            if (header == null) {

                currentHeader = header;
            }

            // Data rows carry the name of the group they sit under, or null, with no style, flags
            // 0 and sort key -1.
            itemNames[writeIndex] = currentHeader;
            itemValues[writeIndex] = null;

            itemFlags[writeIndex] = 0;

            itemSortKeys[writeIndex] = -1;

            itemIds[writeIndex] = order[position];
            itemKinds[writeIndex] = 0;

            if (hierarchical) {

                // This row's kind was set to 0 just above, so computeLevel's backward walk passes
                // over it and stops at the nearest header before it.
                itemLevels[writeIndex] = computeLevel(writeIndex);
            }

            position++;
            writeIndex++;
        }
    }

    private int idAt(int index) {
        return itemIds[index];
    }

    /*
     * Rebuilds the rows for the given matching ids.
     */

    private void rebuild(int[] matchIndices) {

        // Arrays are reallocated rather than cleared, so kinds, ids and levels from an earlier
        // build never appear in the new rows.
        extraCount = helper.getFilteredCount();
        itemIds = new int[matchIndices.length + extraCount];
        itemKinds = new int[matchIndices.length + extraCount];
        itemLevels = new int[matchIndices.length + extraCount];
        itemNames = new String[matchIndices.length + extraCount];
        itemSortKeys = new int[order.length + extraCount];
        itemFlags = new byte[order.length + extraCount];
        itemValues = new Color2[order.length + extraCount];
        Hashtable<String, Object> activeKeys = helper.getActiveKeys();
        String currentHeader = null;
        int writeIndex = 0;
        int position = 0;
        while (position < order.length) {

            // Here a header is written whenever the name changes and the helper lists it among the
            // active keys, without checking groupHeaders, and a null group does not reset
            // currentHeader.
            String header = table.getGroupName(order[position]);

            // A null name never reaches Hashtable.containsKey, which rejects null keys.
            if (!StringUtil.equalsNullSafe(currentHeader, header) && header != null
                    && activeKeys.containsKey(header)) {
                itemIds[writeIndex] = -1;
                itemKinds[writeIndex] = SECTION_HEADER;
                itemNames[writeIndex] = header;
                itemValues[writeIndex] = table.getGroupStyle(order[position]);

                itemFlags[writeIndex] = table.getGroupFlags(order[position]);
                itemSortKeys[writeIndex] = table.getGroupSortKey(order[position]);

                writeIndex++;

                currentHeader = header;
            }

            // Each match index is compared with the current ordered id, so rows come out in
            // display order rather than match order; an id listed twice in matchIndices yields two
            // rows.
            for (int idx = 0; idx < matchIndices.length; idx++) {

                if (matchIndices[idx] == order[position]) {

                    itemNames[writeIndex] = currentHeader;
                    itemValues[writeIndex] = null;

                    itemFlags[writeIndex] = 0;

                    itemSortKeys[writeIndex] = -1;

                    itemIds[writeIndex] = matchIndices[idx];
                    itemKinds[writeIndex] = 0;

                    if (hierarchical) {

                        itemLevels[writeIndex] = computeLevel(writeIndex);
                    }

                    writeIndex++;
                }
            }

            position++;
        }

    }

    /*
     * Alternates between the theme's even and odd row values, counting from the last header.
     */
    private int computeLevel(int idx) {

        // Example: with a header at row 0, data rows 1, 2 and 3 get offsets 0, 1 and 2, so even,
        // odd, even colors. With no header above, headerIdx ends at -1 and the raw row index
        // decides parity.
        int headerIdx = idx;

        while (headerIdx >= 0 && itemKinds[headerIdx] != SECTION_HEADER) {

            headerIdx--;
        }

        if (headerIdx < 0) {

            headerIdx = -1;
        }

        // The index is rebased to its offset past the header only when that header sits at an even
        // row; after a header at row 3, row 4 keeps its raw index and gets the even color.
        if (idx > 0 && headerIdx >= 0 && headerIdx % 2 == 0) {
            idx = idx - headerIdx - 1;
        }

        if (idx % 2 == 0) {

            return table.getTheme().getEvenRowColor();

        } else {

            return table.getTheme().getOddRowColor();
        }
    }

    private int indexOfId(int id) {

        // Returns the first row whose id matches, or -1; passing -1 finds the first header row.
        for (int i = 0; i < itemIds.length; i++)

            if (itemIds[i] == id)

                return i;

        return -1;
    }


    public void reload(String[] labels, String values[][], String searchTerm[][], boolean sort) {

        // Filtering must run before the rebuild so that getMatchIndices reflects the new labels,
        // values and search terms.
        helper.filter(labels, values, searchTerm, sort);
        rebuild(helper.getMatchIndices());

    }


    @Override
    public boolean hasNext(int id) {
        return super.hasNext(id);
    }

    @Override
    public boolean hasPrevious(int id) {
        return super.hasPrevious(id);
    }

    @Override
    public void select(int id, boolean sort, String[][] values, boolean sort2) {

        // The superclass updates the order and the helper first; rebuilding afterwards keeps the
        // rows in step with that new order.
        super.select(id, sort, values, sort2);
        rebuild(helper.getMatchIndices());
    }

    @Override
    public void toggleSort(int idx, String[][] values, boolean sort2) {

        super.toggleSort(idx, values, sort2);
        rebuild(helper.getMatchIndices());
    }

    public int getCount() {

        return helper.getMatchCount() + extraCount;
    }


    public int getId(int index) {

        return idAt(index);
    }

    public int getSortKey(int index) {

        return itemSortKeys[index];
    }

    public String getName(int index) {

        return itemNames[index];
    }

    public byte getFlags(int index) {
        return itemFlags[index];
    }

    public Color2 getValue(int index) {

        return itemValues[index];
    }


    public String[] getLabels() {

        return helper.getNames();
    }


    public int getLevel(int index) {

        // A color the table holds for the item takes precedence over the alternating color; for a
        // header row this asks the table about id -1.
        if (table.hasRowColor(itemIds[index])) {

            return table.getRowColor(itemIds[index]);
        }

        return itemLevels[index];
    }


    public int getRootLevel() {
        return table.getTheme().getDefaultRowColor();
    }


    public int indexOf(int id) {

        return indexOfId(id);
    }


    public int getKind(int index) {

        return itemKinds[index];
    }


    public boolean canSelect(int index) {

        // Header rows are never selectable; a data row is selectable when alternating rows are on
        // or when the table holds its own color for the item.
        return itemIds[index] != -1 && (hierarchical || table.hasRowColor(itemIds[index]));
    }


    public boolean isHeader(int index) {

        return itemKinds[index] == SECTION_HEADER;
    }

    public ItemTree(QuizData list, byte sort, boolean next) {

        // Lays out rows as the first constructor does, with the superclass also given the sort
        // byte and the next flag.
        super(list, new ScreenFilter(list), sort, next);
        extraCount = helper.getFilteredCount();
        itemIds = new int[order.length + extraCount];
        itemKinds = new int[order.length + extraCount];
        itemLevels = new int[order.length + extraCount];
        itemNames = new String[order.length + extraCount];
        itemSortKeys = new int[order.length + extraCount];
        itemFlags = new byte[order.length + extraCount];
        itemValues = new Color2[order.length + extraCount];
        groupHeaders = list.isGrouped();
        hierarchical = list.hasAlternatingRows();
        String currentHeader = null;
        int writeIndex = 0;
        int position = 0;

        while (position < order.length) {

            String header = table.getGroupName(order[position]);

            if (groupHeaders && !StringUtil.equalsNullSafe(currentHeader, header) && header != null) {

                itemIds[writeIndex] = -1;
                itemKinds[writeIndex] = SECTION_HEADER;
                itemNames[writeIndex] = header;
                itemValues[writeIndex] = table.getGroupStyle(order[position]);

                itemFlags[writeIndex] = table.getGroupFlags(order[position]);
                itemSortKeys[writeIndex] = table.getGroupSortKey(order[position]);

                writeIndex++;

                currentHeader = header;

            }

            if (header == null) {

                currentHeader = header;
            }

            itemNames[writeIndex] = currentHeader;
            itemValues[writeIndex] = null;

            itemFlags[writeIndex] = 0;

            itemSortKeys[writeIndex] = -1;

            itemIds[writeIndex] = order[position];
            itemKinds[writeIndex] = 0;

            if (hierarchical) {

                itemLevels[writeIndex] = computeLevel(writeIndex);
            }

            position++;
            writeIndex++;
        }
    }

    public ItemTree(ItemTree source, QuizData list, String[][] values) {

        // The superclass is built from an existing tree and the given values, while grouping and
        // alternation are read from list rather than from source.
        super(source, new ScreenFilter(list), values);
        extraCount = helper.getFilteredCount();
        itemIds = new int[order.length + extraCount];
        itemKinds = new int[order.length + extraCount];
        itemLevels = new int[order.length + extraCount];
        itemNames = new String[order.length + extraCount];
        itemSortKeys = new int[order.length + extraCount];
        itemFlags = new byte[order.length + extraCount];
        itemValues = new Color2[order.length + extraCount];
        groupHeaders = list.isGrouped();
        hierarchical = list.hasAlternatingRows();
        String currentHeader = null;
        int writeIndex = 0;
        int position = 0;

        while (position < order.length) {

            String header = table.getGroupName(order[position]);

            if (groupHeaders && !StringUtil.equalsNullSafe(currentHeader, header) && header != null) {

                itemIds[writeIndex] = -1;
                itemKinds[writeIndex] = SECTION_HEADER;
                itemNames[writeIndex] = header;
                itemValues[writeIndex] = table.getGroupStyle(order[position]);

                itemFlags[writeIndex] = table.getGroupFlags(order[position]);
                itemSortKeys[writeIndex] = table.getGroupSortKey(order[position]);

                writeIndex++;

                currentHeader = header;

            }

            if (header == null) {

                currentHeader = header;
            }

            itemNames[writeIndex] = currentHeader;
            itemValues[writeIndex] = null;

            itemFlags[writeIndex] = 0;

            itemSortKeys[writeIndex] = -1;

            itemIds[writeIndex] = order[position];
            itemKinds[writeIndex] = 0;

            if (hierarchical) {

                itemLevels[writeIndex] = computeLevel(writeIndex);
            }

            position++;
            writeIndex++;
        }
    }
}
