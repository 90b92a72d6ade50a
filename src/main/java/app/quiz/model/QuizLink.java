package app.quiz.model;

import app.form4.FormViewOptions;

import app.model4.Displayable;

import app.model4.Drawable;

import app.model4.Labelled;

import app.model4.Positioned;

import app.model4.Styled;

import app.model4.Visible;

public interface QuizLink extends FormViewOptions, QuizBase, Displayable, Drawable, Styled, Positioned, Visible, Labelled {
 
}
