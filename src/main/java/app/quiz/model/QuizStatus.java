package app.quiz.model;

import app.form4.FormViewOptions;

import app.model2.Border;

/**
 * Status view of a quiz: a state border, an address, and closed and ready flags.
 */
public interface QuizStatus extends FormViewOptions {
	public Border getState();
	public String getUrl();

	public boolean isClosed();
    public boolean isReady();

	int getScreenId();
	boolean showsLoadingProgress();
}
