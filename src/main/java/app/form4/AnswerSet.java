/*
 * Pairs an array of answer records with a flag saying whether several answers apply; getAnswers
 * returns the array as stored.
 */
package app.form4;

public class AnswerSet {

    private boolean multiple;

    private AnswerRecord[] answers;

    public AnswerSet(boolean multiple, AnswerRecord[] answers) {

        this.multiple = multiple;

        this.answers = answers;
    }

    public AnswerRecord[] getAnswers() {

        return answers;
    }

    public boolean isMultiple() {

        return multiple;
    }
}
