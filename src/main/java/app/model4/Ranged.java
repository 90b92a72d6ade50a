package app.model4;

public interface Ranged {
    Object getEndValue(int index);
    int[] getInputLengths(int index);
    int getMaxLength(int index);
    Object getStartValue(int index);
    Object getStepValue(int index);
    int getTotalLength(int index);
}
