package app.events2;

/**
 * An answer of a screen took the focus (code 244): the screen's index, the answer's id and its
 * client key.
 */
public class FocusChangeData {
    private final int complexIndex;
    private final int answerId;
    private final String clientKey;

    public FocusChangeData(int complexIndex, int answerId, String clientKey) {
        this.complexIndex = complexIndex;
        this.answerId = answerId;
        this.clientKey = clientKey;
    }

    public int getComplexIndex() {
        return complexIndex;
    }

    public int getAnswerId() {
        return answerId;
    }

    public String getClientKey() {
        return clientKey;
    }
}
