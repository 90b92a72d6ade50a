package app.reply;

/**
 * What a finished synevel asks for next: a sync of the given type, with a question number and a
 * count handed to it.
 */
public interface ReplyTarget {
    byte getNextState();

    int getQNum();

    int getQCount();
}
