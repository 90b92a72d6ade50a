package app.form4;

import app.util.ColorUtils;
import app.util.StringUtil;

public class LabelSpec {

    private String label;

    private int width;

    private int height;

    /**
     * Text is split on "¤": part one is the label, part two replaces the background colour (width)
     * and part three the text colour (height). Each is parsed as a colour and converted with toArgb when k is set. Blank text, or a
     * blank first part, gives an empty label.
     */
    public LabelSpec(String text, boolean k, int width, int labelSize) {

        label = "";

        this.width = width;

        this.height = labelSize;

        if (!StringUtil.isBlank(text)) {

            String[] result = StringUtil.splitString(text, "¤");

            if (result.length > 0) {

                label = StringUtil.isBlank(result[0]) ? "" : result[0];

                if (result.length > 1) {

                    try {

                        this.width = k ? ColorUtils.toArgb(ColorUtils.parseColor(result[1])) : ColorUtils.parseColor(result[1]);
                    }
                    catch (Exception e) {
                        // malformed value keeps the default
                    }

                }

                if (result.length > 2) {

                    try {

                        this.height = k ? ColorUtils.toArgb(ColorUtils.parseColor(result[2])) : ColorUtils.parseColor(result[2]);
                    }
                    catch (Exception e) {
                        // malformed value keeps the default
                    }
                }
            }
        }

    }

    /** Background colour of the label. */
    public int getBackgroundColor() {

        return width;
    }

    public String getLabel() {

        return label;
    }

    /** Text colour of the label. */
    public int getTextColor() {

        return height;
    }

    public boolean isBlank() {

        return StringUtil.isBlank(label);
    }

}
