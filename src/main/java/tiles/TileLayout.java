/*
 * Arranges queued tiles in GridLayouts. addTile wraps each view in a LinearLayout that carries its
 * span codes and break flags as tags; arrangeTiles waits for the anchor view's next global layout,
 * and layoutTiles then places every queued tile in queue order. Placement keeps a list of occupied
 * cells and a cursor: findPlacement scans for the first free rectangle from the cursor, and break
 * flags move the cursor to the current extents. In horizontal mode a tile that does not fit starts
 * a new grid below or replays the tiles since the last double break; removing a queued tile
 * re-runs the whole arrangement.
 */
package tiles;

import android.content.Context;
import android.graphics.Point;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.GridLayout;
import android.widget.LinearLayout;

import app.core2.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class TileLayout extends LinearLayout {
    private final int defaultRows = 300;
    private final int tagPoint = 50331648;
    private final int tagColumnSpan = 67108864;
    private final int tagRowSpan = 83886080;
    private final int tagBreakRow = 100663296;
    private final int tagBreakColumn = 117440512;
    private final int tagWidthUnits = 134217728;
    private final int tagHeightUnits = 150994944;
    /**
     * Chooses row-first scanning in findPlacement and the overflow handling in layoutTiles;
     * vertical mode scans column by column and lets a row break return to column 0.
     */
    private boolean horizontal = false;
    /**
     * Set in layoutTiles for each pass; maxRows is always 300 there.
     */
    private int maxColumns;
    private int maxRows;
    private int availableWidth;
    private List<View> tiles;
    /**
     * Cells (row, column) taken in the current grid; cleared when a new grid starts.
     */
    private List<Point> occupied;
    /**
     * rowExtent and columnExtent hold the furthest row and column end reached by placed tiles;
     * breaks move the cursor to them.
     */
    private int rowExtent = 0;
    private int columnExtent = 0;
    /**
     * findPlacement never looks above cursorRow or left of cursorColumn.
     */
    private int cursorColumn = 0;
    private int cursorRow = 0;
    /**
     * Index of the latest tile with both break flags, or -1; horizontal overflow replays from it
     * only when it is above 0.
     */
    private int lastBreakIndex = -1;
    private View anchorView;
    /**
     * The first container is reused across passes; overflow creates further ones.
     */
    private LinearLayout rowContainer;
    private boolean laidOut = false;

    public TileLayout(Context context) {
        this(context, false);
    }

    public TileLayout(Context context, boolean horizontal) {
        super(context);
        this.init(horizontal);
    }

    /**
     * Maps a span code to a share of 12 cells: code 0 gives 0.25, or 3 cells, code 2 gives 6, and
     * any code above 4 the full 12.
     */
    private double spanFraction(byte units) {
        switch(units) {
            case 0:
                return 0.25D;
            case 1:
                return 0.3333333333333333D;
            case 2:
                return 0.5D;
            case 3:
                return 0.6666666666666666D;
            case 4:
                return 0.75D;
            default:
                return 1.0D;
        }
    }

    /**
     * Rebuilds every row from scratch on each call; i can be moved back to replay tiles.
     */
    private void layoutTiles(View view) {
        int anchorHeight = view.getMeasuredWidth();
        // For example, availableWidth 1000 with the view measured at 1000 gives 12 columns, and
        // measured at 1500 gives 18; a view narrower than availableWidth still yields 12.
        this.maxColumns = (int)((float)(this.availableWidth > anchorHeight ? this.availableWidth : anchorHeight) / (float)this.availableWidth * 4.0F * 3.0F);
        this.maxRows = 300;
        this.resetLayout();
        GridLayout grid = this.getGridLayout();
        this.rowContainer.addView(grid);
        // After resetLayout removed everything, the first row container comes back as the only
        // child.
        super.addView(this.rowContainer);
        int i = 0;

        while(true) {
            while(true) {
                while(i < this.tiles.size()) {
                    view = this.tiles.get(i);
                    // The keys equal the tagBreakRow, tagBreakColumn, tagWidthUnits and
                    // tagHeightUnits values that wrapView writes; the unboxing needs all four on
                    // every queued tile.
                    boolean breakRow = (Boolean) view.getTag(100663296);
                    boolean breakColumn = (Boolean)view.getTag(117440512);
                    byte widthUnits = (Byte)view.getTag(134217728);
                    byte heightUnits = (Byte)view.getTag(150994944);
                    double wp = this.spanFraction(widthUnits);
                    double hp = this.spanFraction(heightUnits);
                    // The cast truncates: code 4 gives 0.75 × 12 = 9 cells.
                    int colSpan = (int) (wp * 12.0D);
                    int rowSpan = (int) (hp * 12.0D);
                    if (breakColumn && breakRow) {
                        this.lastBreakIndex = i;
                    }

                    // A column break starts a new band at the current column extent, back at the
                    // top row.
                    if (breakColumn) {
                        this.cursorColumn = this.columnExtent;
                        this.rowExtent = 0;
                        this.cursorRow = 0;
                    }

                    // A row break moves below everything placed so far; in vertical mode it also
                    // returns to column 0.
                    if (breakRow) {
                        this.cursorRow = this.rowExtent;
                        if (!this.horizontal) {
                            this.cursorColumn = 0;
                            this.columnExtent = 0;
                        }
                    }

                    Point p = this.findPlacement(rowSpan, colSpan);
                    // Only horizontal mode reacts to a failed placement; in vertical mode the tile
                    // joins no grid and the loop moves on.
                    if (p == null) {
                        if (this.horizontal) {
                            if (!breakColumn && this.lastBreakIndex > 0) {
                                // Takes the tiles from the last break onward out of their grids
                                // and replays from that tile. The decrement offsets the ++i at
                                // the loop end.
                                for(int k = i - 1; k >= this.lastBreakIndex; --k) {
                                    ((ViewGroup) this.tiles.get(k).getParent()).removeView(this.tiles.get(k));
                                }

                                // place again starting from the tile of the last break
                                i = this.lastBreakIndex;
                                --i;
                            } else {
                                // Makes the ++i below retry this same tile after the reset.
                                --i;
                            }

                            // A plain overflow with a band to replay keeps the current grid and
                            // only resets the cursor.
                            if (breakRow || breakColumn || this.lastBreakIndex <= 0) {
                                // A row break, or an overflow with no band to replay, starts a
                                // fresh, empty grid in a new row container below the previous one.
                                this.occupied.clear();
                                grid = new GridLayout(this.getContext());
                                grid.setRowCount(this.maxRows);
                                grid.setColumnCount(this.maxColumns);
                                grid.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                                this.rowContainer = new LinearLayout(this.getContext());
                                super.addView(this.rowContainer);
                                this.rowContainer.addView(grid);
                                this.cursorRow = this.rowExtent;
                            }

                            // Every overflow restarts the scan at the top-left; cells still in
                            // occupied keep blocking reuse.
                            this.rowExtent = 0;
                            this.columnExtent = 0;
                            this.cursorRow = 0;
                            this.cursorColumn = 0;
                        }
                    } else {
                        // findPlacement puts the row in x and the column in y.
                        int row = p.x;
                        int col = p.y;
                        GridLayout.LayoutParams layoutParams = new GridLayout.LayoutParams();
                        layoutParams.rowSpec = GridLayout.spec(row, rowSpan);
                        layoutParams.columnSpec = GridLayout.spec(col, colSpan);
                        // markOccupied also marks the cells above the tile in its columns, so
                        // later tiles in those columns land lower.
                        this.markOccupied(colSpan, rowSpan, row, col);
                        int rowEnd = row + rowSpan;
                        if (rowEnd > this.rowExtent) {
                            this.rowExtent = rowEnd;
                        }

                        int colEnd = col + colSpan;
                        if (colEnd > this.columnExtent) {
                            // Reaching the last column wraps the extent to 0, so a following
                            // column break restarts at the left edge.
                            if (colEnd >= this.maxColumns) {
                                this.columnExtent = 0;
                            } else {
                                this.columnExtent = colEnd;
                            }
                        }

                        view.setLayoutParams(layoutParams);
                        grid.addView(view);
                        view.setTag(50331648, p);
                        view.setTag(67108864, rowSpan);
                        view.setTag(83886080, colSpan);
                    }

                    ++i;
                }
                Log.i("tileapp", "calculated");
                this.laidOut = true;
                return;
            }
        }
    }

    /**
     * Calls super.removeAllViews so the queue survives; the overridden removeAllViews would also
     * clear tiles.
     */
    private void resetLayout() {
        this.detachTiles();
        this.occupied.clear();
        super.removeAllViews();
        this.rowContainer.removeAllViews();
        this.rowExtent = 0;
        this.columnExtent = 0;
        this.cursorColumn = 0;
        this.cursorRow = 0;
        this.lastBreakIndex = -1;
    }

    private boolean containsPoint(Point p, List<Point> points) {
        for(int i = 0; i < points.size(); ++i) {
            if (p.equals(points.get(i))) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the first free top-left cell as Point(row, column), or null when no rectangle of
     * this size fits between the cursor and the grid's edges.
     */
    private Point findPlacement(int rowSpan, int colSpan) {
        int i;
        int row;
        if (this.horizontal) {
            for(row = this.cursorRow; row <= this.maxRows - rowSpan; ++row) {
                for(i = this.cursorColumn; i <= this.maxColumns - colSpan; ++i) {
                    if (this.isAreaFree(rowSpan, colSpan, row, i)) {
                        return new Point(row, i);
                    }
                }
            }
        } else {
            for(i = this.cursorColumn; i <= this.maxColumns - colSpan; ++i) {
                for(row = this.cursorRow; row <= this.maxRows - rowSpan; ++row) {
                    if (this.isAreaFree(rowSpan, colSpan, row, i)) {
                        return new Point(row, i);
                    }
                }
            }
        }

        return null;
    }

    private GridLayout getGridLayout() {
        GridLayout grid = new GridLayout(this.getContext());
        grid.setContentDescription("TileLayout");
        grid.setRowCount(this.maxRows);
        grid.setColumnCount(this.maxColumns);
        grid.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return grid;
    }

    /**
     * The wrapper, not view, is what tiles and the grids hold.
     */
    private LinearLayout wrapView(View view, byte widthUnits, byte heightUnits, boolean breakColumn, boolean breakRow) {
        LinearLayout ll = new LinearLayout(this.getContext());
        ll.setContentDescription("ViewLayout");
        ll.setGravity(Gravity.TOP);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        ll.addView(view);
        ll.setTag(100663296, breakRow);
        ll.setTag(117440512, breakColumn);
        ll.setTag(134217728, widthUnits);
        ll.setTag(150994944, heightUnits);
        return ll;
    }

    private void init(boolean horizontal) {
        this.tiles = new ArrayList<>();
        this.occupied = new ArrayList<>();
        this.horizontal = horizontal;
        this.rowContainer = new LinearLayout(this.getContext());
        this.setOrientation(LinearLayout.VERTICAL);
    }

    /**
     * Each cell is a linear scan of occupied, so the cost grows with tile area times occupied
     * cells.
     */
    private boolean isAreaFree(int rowSpan, int colSpan, int row, int column) {
        for(int row2 = 0; row2 < rowSpan; ++row2) {
            for(int column2 = 0; column2 < colSpan; ++column2) {
                if (this.containsPoint(new Point(row + row2, column + column2), this.occupied)) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Empties every GridLayout holding a tile, because addView rejects a view that still has a
     * parent; clearing a whole grid removes its other children too.
     */
    private void detachTiles() {
        for(int i = 0; i < this.tiles.size(); ++i) {
            ViewParent parent = this.tiles.get(i).getParent();
            if (parent != null && parent instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup)parent;
                if (vg instanceof GridLayout) {
                    vg.removeAllViews();
                }
            }
        }

    }

    // marks every row from the top down to the tile's bottom edge within the tile's columns
    private void markOccupied(int colSpan, int rowSpan, int row, int column) {
        for(int i = 0; i < row + rowSpan; ++i) {
            for(int j = column; j < column + colSpan; ++j) {
                Point p = new Point(i, j);
                // Marked areas overlap, and the check keeps each cell in occupied only once.
                if (!this.occupied.contains(p)) {
                    this.occupied.add(p);
                }
            }
        }

    }

    /**
     * Only queues the tile; nothing is shown until arrangeTiles's listener runs.
     */
    public void addTile(View view, byte widthUnits, byte heightUnits, boolean breakColumn, boolean breakRow) {
        // The wrapper is queued; nothing is placed or shown yet.
        LinearLayout ll = this.wrapView(view, widthUnits, heightUnits, breakColumn, breakRow);
        this.tiles.add(ll);
    }

    /**
     * The work waits for the anchor's next global layout, when its measured width is known; with a
     * null view nothing is scheduled and no layout happens.
     */
    public void arrangeTiles(int width, final View view) {
        this.laidOut = false;
        this.availableWidth = width;
        this.anchorView = view;
        if (view != null) {
            view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The listener removes itself first, so each arrangeTiles call lays out once.
                    if (view.getViewTreeObserver().isAlive()) {
                        ViewUtils.removeOnGlobalLayoutListener(view.getViewTreeObserver(), this);
                    }

                    TileLayout.this.layoutTiles(view);
                }
            });
            // Asks for a layout pass so the listener fires.
            this.requestLayout();
        }

    }

    @Override
    public void removeAllViews() {
        // Unlike resetLayout, this also empties the queue.
        this.detachTiles();
        this.tiles.clear();
        super.removeAllViews();
    }

    @Override
    public void removeView(View v) {
        // tiles holds the wrappers from addTile, so only such a wrapper matches; the remaining
        // tiles are then arranged again with the saved width and anchor.
        if (this.tiles.contains(v)) {
            this.detachTiles();
            this.tiles.remove(v);
            this.arrangeTiles(this.availableWidth, this.anchorView);
        }

    }

    @Override
    public void removeViewAt(int index) {
        // index counts queued tiles, not child views.
        if (this.tiles.size() > index) {
            this.detachTiles();
            this.tiles.remove(index);
            this.arrangeTiles(this.availableWidth, this.anchorView);
        }

    }

    public void setHorizontalStyle(boolean horizontal) {
        // Takes effect at the next layoutTiles pass.
        this.horizontal = horizontal;
    }
}
