/*
 * Score view with a Route2, per-index answer key, client key, coordinate separator and event type,
 * and a label text.
 */
package app.quiz.model;

import directions.Route2;

import app.form4.FormViewOptions;

import app.model4.Displayable;

import app.model4.Labelled;

import app.model4.Layered;

import app.model4.Sliceable;

public interface QuizScore extends FormViewOptions,
		QuizBase, Displayable, Layered, Sliceable, Labelled  {

	Route2 getRoute();
    short getAnswerKey(int index);
    String getClientKey(int index);
    String getCoordinateSeparator(int index);
    byte getEventType(int index);
    String getLabelText();
}
