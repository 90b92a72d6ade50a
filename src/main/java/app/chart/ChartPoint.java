/*
 * Holds one plotted point (x, y, group, colour, series name, label); BaseChartView groups these by
 * group or consumes them in stacked runs.
 */
package app.chart;

public class ChartPoint {

    private float x;
    private float y;

    private int color;
    private int group;

    private String label;
    private String seriesName;

    /**
     * Arguments take group before color, unlike the field order.
     */
    public ChartPoint(float x, float y, int group, int color, String seriesName, String label) {
        this.x = x;
        this.y = y;
        this.color = color;
        this.group = group;
        this.label = label;
        this.seriesName = seriesName;
    }

    public int getColor() {
        return color;
    }

    public int getGroup() {
        return group;
    }

    public String getSeriesName() {
        return seriesName;
    }

    public String getLabel() {
        return label;
    }


    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

}
