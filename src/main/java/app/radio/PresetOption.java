package app.radio;

import app.form4.FormItem;
import app.model2.Color2;

/**
 *
 * Class that represents a Radiobutton option.
 *
 * Sets up values specific to radiobuttons.
 */
public class PresetOption extends FormItem {

    /**
     * Only image, text, color, return value and label flag vary. Every other FormItem field is
     * zero, null or false.
     */
    public PresetOption(Object image, String text, Color2 color, String returnValue, boolean useLabel){
        super(0, (short) 0, null, false, (short) 0, 0, (byte) 0, image, text, color, returnValue, useLabel);
    }

}
