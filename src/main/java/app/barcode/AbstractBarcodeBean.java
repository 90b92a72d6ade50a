package app.barcode;

import com.google.zxing.common.BitMatrix;

import app.draw.DrawContext;
import app.draw.Painter;
import app.draw.UpdateRequest;

/**
 * Draws a barcode onto a {@link Painter}: one rectangle per run of dark modules, sized in
 * millimetres, inside a quiet zone, with the message as text under linear codes. Subclasses
 * encode the message into modules.
 */
public abstract class AbstractBarcodeBean {

    /** Width of one module in mm. */
    protected double moduleWidth = 0.33;
    /** Height of the bars of a linear code in mm. */
    protected double barHeight = 15;
    /** Quiet zone on each side, in modules. */
    protected int quietZone = 10;
    /** Font size of the human-readable text in mm; 0 draws no text. */
    protected double fontSize = 2.82;

    /**
     * The message as modules: for a linear code one row, for a matrix code one row per module row.
     */
    protected abstract BitMatrix encode(String message);

    /** True for codes whose modules are square (QR, Data Matrix, ...). */
    protected abstract boolean isMatrix();

    public void setModuleWidth(double moduleWidth) {
        this.moduleWidth = moduleWidth;
    }

    public void setBarHeight(double barHeight) {
        this.barHeight = barHeight;
    }

    public void setQuietZone(int quietZone) {
        this.quietZone = quietZone;
    }

    public void setFontSize(double fontSize) {
        this.fontSize = fontSize;
    }

    public void generateBarcode(Painter canvas, String message) {
        BitMatrix matrix = encode(message);
        boolean square = isMatrix();
        int rows = square ? matrix.getHeight() : 1;
        double rowHeight = square ? moduleWidth : barHeight;
        double margin = quietZone * moduleWidth;
        double text = square || fontSize <= 0 ? 0 : fontSize * 1.5;
        double width = matrix.getWidth() * moduleWidth + 2 * margin;
        double height = rows * rowHeight + (square ? 2 * margin : 0) + text;
        canvas.setStyle(new DrawContext(width, height));
        double top = square ? margin : 0;
        for (int y = 0; y < rows; y++) {
            int x = 0;
            while (x < matrix.getWidth()) {
                if (!matrix.get(x, y)) {
                    x++;
                    continue;
                }
                int start = x;
                while (x < matrix.getWidth() && matrix.get(x, y)) {
                    x++;
                }
                canvas.drawRect(margin + start * moduleWidth, top + y * rowHeight, (x - start) * moduleWidth, rowHeight);
            }
        }
        if (text > 0) {
            canvas.drawText(message, margin, width - margin, rows * rowHeight + fontSize * 1.2, "sans-serif", fontSize, UpdateRequest.CENTER);
        }
    }
}
