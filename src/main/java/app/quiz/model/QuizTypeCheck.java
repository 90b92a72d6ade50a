/*
 * Single check; QuizSession returns true unless an answer for that type exists without a reply.
 */
package app.quiz.model;

public interface QuizTypeCheck {
    boolean isEnabledForType(byte type);
}
