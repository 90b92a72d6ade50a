package app.model4;

public interface Counted {
    int getAnswerCount();
    byte getAnswerEvent(int index);
    Object getAnswerIcon(int index);
    short getAnswerKey(int index);
    String getAnswerLabel(int index);
    Object getAnswerMargins(int index);
    Object getAnswerPadding(int index);
    String getAnswerText(int index);
    byte getAnswerTextAlignment(int index);
    Object getAnswerTextStyle(int index);
    Object getAnswerValue(int index);
    int getAnswerX(int index);
    int getAnswerY(int index);
    boolean isAnswerSelected(int index);
}
