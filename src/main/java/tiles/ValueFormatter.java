package tiles;

import android.view.View;

import app.quiz.model.QuizResult;
import app.util.StringUtil;

/**
 * Formats tile values and makes the cell view of each tile type.
 */
public final class ValueFormatter {

    private ValueFormatter() {
    }

    /**
     * The value with a "+" before positive numbers when showSign is set and the unit after it,
     * separated by a space; a blank unit is left out.
     */
    public static String format(String text, String unit, boolean showSign) {
        String value = text != null ? text : "";
        if (showSign && !value.startsWith("+") && !value.startsWith("-")) {
            try {
                if (Double.parseDouble(value) > 0) {
                    value = "+" + value;
                }
            } catch (NumberFormatException e) {
                // not a number: shown as it is
            }
        }
        return StringUtil.isBlank(unit) ? value : value + " " + unit;
    }

    /**
     * The cell view for the tile at index, by its tile type (validation.DefaultValues: 101 a
     * signed number, 102 and 103 images, 104 a percentage, 105 a value on a range, 106 a rating
     * of 0 to 5), sized from size; null for any other type.
     */
    public static View createTile(QuizResult model, int index, int size, View.OnClickListener listener) {
        switch (model.getItemType(index)) {
            case 101:
                return new ImageDetailCellView(model, index, size, listener);
            case 102:
                return new ScaledImageCellView(model, index, size, listener);
            case 103:
                return new ImageCellView(model, index, size, listener);
            case 104:
                return new ValueCellView(model, index, size, listener);
            case 105:
                return new MultiTextCellView(model, index, size, listener);
            case 106:
                return new MeterCellView(model, index, size, listener);
            default:
                return null;
        }
    }

    /**
     * Binds a tile made by createTile to the model's current data at index.
     */
    public static void updateTile(View tile, QuizResult model, int index, int size) {
        if (tile instanceof BaseCellView) {
            ((BaseCellView) tile).bind(model, index, size);
        }
    }

    /**
     * The width in pixels that TileLayout divides into 12 units and the cells take their sizes
     * from: the measured width of the row, or the screen width while the row is not measured.
     * tileSize and tileStyle are not read: nothing in the code tells how they change it.
     */
    public static int calculateColumns(int screenWidth, int measuredSize, int tileSize, byte tileStyle) {
        return measuredSize > 0 ? measuredSize : screenWidth;
    }
}
