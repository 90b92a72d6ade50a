package app.model4;

/**
 * Gauge colour, progress (track) colour and stroke width in spacing steps per row, which
 * ValueCellModel and MultiTextCellModel inherit through extension.
 */
public interface IndexSource {
    int getGaugeColor(int row);
    int getTrackColor(int row);
    byte getStrokeWidth(int row);
}
