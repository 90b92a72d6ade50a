package app.model2;

import app.layout.Slice;

public interface Theme {
    /** Brush of dialog titles. */
    Color2 getTitleBrush();
    /** Brush of labels and input fields. */
    Color2 getBrush();
    /** Brush of dialog and message texts. */
    Color2 getTextBrush();
    /** Brush of list rows. */
    Color2 getListBrush();
    /** Icons of the dialogs; a ValueSource where one is needed. */
    Provider getProvider();
    /**
     * Borders here are app.layout.Slice values, not app.model2.Border.
     */
    Slice getOkButtonSlice();
    Slice getCancelButtonSlice();
    /** Measurements and colours; a Canvas2 where one is needed. */
    Metrics getMetrics();
    boolean isButtonTextUppercase();
    boolean isScrollBarEnabled();
    /** Titles in upper case. */
    boolean isFlagged();
}
