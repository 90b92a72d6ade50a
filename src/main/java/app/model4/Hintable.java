package app.model4;

import app.model2.Color2;

public interface Hintable {
    Color2 getHintColor(int index);
}
