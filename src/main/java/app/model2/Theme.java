package app.model2;

import app.layout.Slice;

public interface Theme {
    Color2 getBrushF4();
    Color2 getBrushF5();
    Color2 getBrushG3();
    Color2 getBrushJ7();
    Provider getProviderJ4();
    /**
     * Borders here are app.layout.Slice values, not app.model2.Border.
     */
    Slice getBorderH4();
    Slice getBorderW5();
    Metrics getMetricsK4();
    boolean isEnabledL5();
    boolean isEnabledY4();
    boolean isFlagged();
}
