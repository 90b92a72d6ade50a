/*
 * Collects the questions of one row or column, keyed by a style value, and later turns them into
 * an ordered array. The caller fills the table through getQuestionsByKey. sortQuestions must then
 * run, because getQuestions returns null until it does. Groups order among themselves by ascending
 * sortKey.
 */
package app.survey2;

import app.form4.FormViewOptions;
import app.index.Sortable;
import app.index.Sorter;
import app.index.ValueComparator;
import java.util.Enumeration;
import java.util.Hashtable;

public class QuestionGroup implements Sortable {
    private FormViewOptions[] questions;
    /**
     * In SurveyPage the key is one style of each question, so a second question with the same key
     * replaces the first.
     */
    private final Hashtable questionsByKey;
    private final int sortKey;

    public QuestionGroup(Hashtable questionsByKey, int sortKey) {
        this.questionsByKey = questionsByKey;
        this.sortKey = sortKey;
    }

    public Hashtable getQuestionsByKey() {
        return this.questionsByKey;
    }

    public FormViewOptions[] getQuestions() {
        return this.questions;
    }

    public void sortQuestions(final boolean byLabel) {
        // Rebuilt from the table on each call. The starting order follows Hashtable enumeration
        // and carries no meaning until the sort below.
        this.questions = new FormViewOptions[this.questionsByKey.size()];
        Enumeration eq = this.questionsByKey.elements();
        int i = 0;
        while (eq.hasMoreElements()) {
            this.questions[i] = (FormViewOptions) eq.nextElement();
            i++;
        }
        Sorter.sortObjectsWith(this.questions, new ValueComparator() {
            @Override
            public int compare(Object q1, Object q2) {
                byte k1;
                byte k2;
                FormViewOptions question1 = (FormViewOptions) q1;
                FormViewOptions question2 = (FormViewOptions) q2;
                if (byLabel) {
                    k1 = question1.getLabelStyle();
                    k2 = question2.getLabelStyle();
                } else {
                    k1 = question1.getValueStyle();
                    k2 = question2.getValueStyle();
                }
                // Ascending by the chosen style. Byte differences always fit in an int; for
                // example, 3 - 7 = -4 puts style 3 first.
                return k1 - k2;
            }
        });
    }

    @Override
    public int compareTo(Object o1) {
        // Ascending by sortKey. SurveyPage builds sortKey from a byte cast, so this subtraction
        // cannot overflow.
        return this.sortKey - ((QuestionGroup) o1).sortKey;
    }
}
