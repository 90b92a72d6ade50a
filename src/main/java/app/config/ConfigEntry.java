/*
 * Builds the option list for one named entry: a "name=" option from left, then module-width and
 * height options in millimetres when sizes are given, then the pieces StringUtil.splitString makes
 * from options with ";"; right is stored as the owner.
 */
package app.config;

import app.util.StringUtil;

public class ConfigEntry {
    public ConfigEntry(final String options, double moduleWidth, double height, final String left, final String right) {
        final String[] optionsArray = StringUtil.splitString(options, ";");

        // Sizes are left out only when both are zero; if either is non-zero, both are written, so
        // a height of 0 still yields a height option.
        if (moduleWidth == 0 && height == 0) {
            this.options = new String[optionsArray.length+1];
            this.options[0] = "name="+left;

            for(int i=0; i<optionsArray.length; i++)
                this.options[i+1] = optionsArray[i];
        } else {
            this.options = new String[optionsArray.length+3];
            this.options[0] = "name="+left;
            this.options[1] = "module-width="+StringUtil.doubleToString(moduleWidth)+"mm";
            this.options[2] = "height="+StringUtil.doubleToString(height)+"mm";

            for(int i=0; i<optionsArray.length; i++)
                this.options[i+3] = optionsArray[i];
        }

        this.owner = right;
        this.name = left;
    }

    private final String[] options;
    private final String owner;
    private String name;

    public String[]getOptions() {

        return options;
    }
}
