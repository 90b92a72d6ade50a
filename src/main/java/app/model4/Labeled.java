package app.model4;

import app.model2.Color2;

public interface Labeled {
    Color2 getLabelColor(int index);
    byte getLabelSize(int index);
    byte getLabelStyle(int index);
}
