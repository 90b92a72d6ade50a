package app.model4;

import app.form4.ChoiceOption;
import app.model2.Color2;

public interface AnswerSet {
    Color2 getColor(int index);
    byte getGravity(int index);
    ChoiceOption[] getChoiceOptions(int index);
    boolean isEnabled(int index);
    boolean isRequired(int index);
}
