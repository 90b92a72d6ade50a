/*
 * Base for quiz views: an int id on top of Identifiable and Nameable.
 */
package app.quiz.model;

import app.model4.Identifiable;

import app.model4.Nameable;

public interface QuizBase extends Identifiable, Nameable {
    int getId();
}
