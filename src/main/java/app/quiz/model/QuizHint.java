package app.quiz.model;

import app.model4.TextDataSource;
import app.model4.ProgressDataSource;
import app.model2.Border;
import app.form4.FormViewOptions;

import app.model4.Displayable;

import app.model4.Drawable;

import app.model4.Framed;

import app.model4.Visible;

/**
 * A framed, drawable hint element with identity and visibility.
 */
public interface QuizHint 
		extends FormViewOptions, QuizBase, Drawable, Framed, Visible,
		Displayable, TextDataSource, ProgressDataSource {

	// x0 question text, b item count, z1 scroll index, e3 item type, v4/w2 item margins/padding
	String x0();
	int b();
	int z1();
	int e3(int index);
	Border v4(int index);
	Border w2(int index);
}
