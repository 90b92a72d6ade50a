package app.model4;

import app.model2.Color2;

public interface Describable {
    Color2 getTextColor(int index);
    String getValueText(int index);
}
