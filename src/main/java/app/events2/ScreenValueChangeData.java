package app.events2;

import app.form4.AnswerRecord;

/**
 * A value changed on a question screen (code 244): the screen's index in the page, the action
 * that triggered it, and the answer it concerns.
 */
public class ScreenValueChangeData {
    private final int complexIndex;
    private final byte trigger;
    private final AnswerRecord answer;

    public ScreenValueChangeData(int complexIndex, byte trigger, AnswerRecord answer) {
        this.complexIndex = complexIndex;
        this.trigger = trigger;
        this.answer = answer;
    }

    public int getComplexIndex() {
        return complexIndex;
    }

    public byte getTrigger() {
        return trigger;
    }

    public AnswerRecord getAnswer() {
        return answer;
    }
}
