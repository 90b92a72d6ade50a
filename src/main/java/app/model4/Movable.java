package app.model4;

import app.model2.Color2;

public interface Movable {
    String getAnswerText(int index);
    byte[] getImageData(int index);
    byte getImagePosition(int index);
    byte getTextAlign(int index);
    Color2 getTextStyle(int index);
}
