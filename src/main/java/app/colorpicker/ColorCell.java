/*
 * Draws one square, clickable grid cell showing a number and, in edit mode, a column of small
 * colored squares taken from the colors of the given appointments. The constructor reads every
 * color from the Canvas2, sets the text size from the cell size and measures the label once.
 * onDraw reuses those cached measurements. setSelected switches the text paint between the
 * selected color and the resolved current color. A click passes the cell's row and column to the
 * CellListener, and the single flag picks which callback is used.
 */
package app.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.LinearLayout;

import com.zenlaro.client.android.ui.commons.ZenlaroCompoundButton;

import java.util.LinkedHashSet;

import app.calendar2.Appointment;
import app.core2.ViewUtils;
import app.model2.Canvas2;
import app.ui.style.ViewFactory;

public class ColorCell extends ZenlaroCompoundButton implements View.OnClickListener {

    private final CellListener listener;

    private final int size;
    private final String label;
    private final int primaryColor;
    private final int selectedColor;
    private final int baseColor;
    private final Paint swatchPaint;
    private final Paint textPaint;
    private final boolean showSwatches;
    private final boolean toggleMode;
    private final int row;
    private final int column;

    /**
     * Insertion-ordered set, so duplicate appointment colors collapse into one swatch and swatches
     * are drawn top to bottom in arrival order.
     */
    private LinkedHashSet<Integer> swatchColors;

    private float textMinBound;
    private float textMaxBound;

    private int currentColor;
    /**
     * Copied from includeChecker; while true, setSelected never switches to selectedColor.
     */
    private boolean isSelected;
    private boolean hidden;

    private int swatchSize;
    private int swatchGap;
    private int textWidth;
    private int textHeight;

    public ColorCell(Context context,
                     DisplayMetrics displayMetrics,
                     int size,
                     Canvas2 canvas,
                     int number,
                     boolean single,
                     int row,
                     int column,
                     boolean selected,
                     boolean editMode,
                     boolean mixedMode,
                     CellListener listener,
                     boolean includeChecker,
                     Appointment[] appointments,
                     int boxColor,
                     boolean forbidden) {
        super(context);

        this.hidden = forbidden;
        this.listener = listener;

        this.size = size;
        this.label = "" + number;
        this.primaryColor = canvas.getCheckedTextColor();
        this.selectedColor = canvas.getSelectedTextColor();
        this.isSelected = includeChecker;
        // textPaint is still null here, so the overridden setSelected only clears the base
        // selected state and leaves the paint alone.
        this.setSelected(false);

        this.setLayoutParams(new LinearLayout.LayoutParams(size, size));

        // Background, stroke and text color
        this.baseColor = canvas.getBaseColor();
        this.currentColor = canvas.getTextColor();

        // Set state background for the button
        Drawable background = ViewFactory.createSelectableStateDrawable(canvas, includeChecker, boxColor);
        ViewUtils.setBackgroundDrawable(this, background);
        this.setOnClickListener(this);


        // Create paint for the swatches
        this.swatchPaint = new Paint();
        this.swatchPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        // Create paint for the text
        this.textPaint = new Paint();
        this.textPaint.setStyle(Paint.Style.FILL);
        this.textPaint.setAntiAlias(true);

        // Text color precedence: the canvas text color is replaced by the secondary color when the
        // cell is not single, and either is replaced by primaryColor when includeChecker is set.
        if (!single) {
            this.currentColor = canvas.getSecondaryTextColor();
        }

        this.showSwatches = editMode;
        this.toggleMode = single;
        this.row = row;
        this.column = column;
        this.swatchColors = new LinkedHashSet<Integer>();

        // appointments must be non-null; an empty array leaves the set empty and no swatches are
        // drawn.
        for (int i = 0; i < appointments.length; i++) {
            this.swatchColors.add(appointments[i].getColor());
        }

        if (this.isSelected) {
            this.currentColor = this.primaryColor;
        }

        this.textPaint.setColor(this.currentColor);

        // Only single cells take the caller's selected flag; the others stay unselected from the
        // earlier setSelected(false).
        if (single) {
            this.setSelected(selected);
        }

        // The two bounds differ by size / 6, so the text size below is size * 2.2 / 6; for a 120
        // px cell that is 20 * 2.2 = 44 px.
        this.textMinBound = this.size * 4.7f / 6f;
        this.textMaxBound = this.size * 5.7f / 6f;

        // Swatch edge and spacing are 6 and 3 density-independent pixels, truncated to whole
        // pixels; at density 2 they are 12 and 6 px.
        this.swatchSize = (int) (6 * displayMetrics.density);
        this.swatchGap = (int) (3 * displayMetrics.density);

        this.textPaint.setTextSize((this.textMaxBound - this.textMinBound) * 2.2f);

        Rect textBounds = new Rect();
        this.textPaint.getTextBounds(this.label, 0, this.label.length(), textBounds);
        textWidth = textBounds.width();
        textHeight = textBounds.height();
    }

    public boolean isAt(int row, int column) {
        return this.row == row && this.column == column;
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            // Single cells report an ordinary click through onCellLongTap; all other cells use
            // onCellSingleTap.
            if (this.toggleMode) {
                this.listener.onCellLongTap(this.row, this.column);
            } else {
                this.listener.onCellSingleTap(this.row, this.column);
            }
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Draw swatches
        if (this.showSwatches && !this.hidden) {
            int offset = 0;
            // Swatches sit in one column, one gap in from the right edge; with size 120 and
            // density 2, xBase = 120 - 6 - 12 = 102.
            int xBase = this.size - this.swatchGap - this.swatchSize;

            for (Integer color : this.swatchColors) {
                // The first swatch starts one swatch height below the top, and each further one
                // steps by swatch plus gap; at density 2 the tops are 12, 30, 48 and so on.
                float yBase = offset * (this.swatchSize + this.swatchGap) + this.swatchSize;
                // Stops at the first swatch whose bottom would reach the view height, so extra
                // colors are dropped; a 120 px tall cell at density 2 fits six, and the seventh
                // would end at 132.
                if (this.getHeight() <= yBase + this.swatchSize) {
                    break;
                }

                this.swatchPaint.setColor(color);
                canvas.drawRect(xBase, yBase, xBase + this.swatchSize, yBase + this.swatchSize, this.swatchPaint);
                offset++;
            }
        }

        // Draw label
        float labelX = this.size / 2f - this.textWidth / 2f - 10;
        float labelY = this.size / 2f + this.textHeight / 2f;
        canvas.drawText(this.label, labelX, labelY - 0.5f, this.textPaint);
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);

        // Change text color
        if (this.textPaint != null) {
            // The null check covers calls made before the paint exists. includeChecker cells keep
            // currentColor even while selected.
            if (selected && !this.isSelected) {
                this.textPaint.setColor(this.selectedColor);
            } else {
                this.textPaint.setColor(this.currentColor);
            }
        }
    }

    public interface CellListener {

        void onCellSingleTap(int row, int column);
        void onCellLongTap(int row, int column);
    }
}
