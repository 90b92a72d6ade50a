/*
 * View of one answer for FormViewOptions with Lifecycle: a short key, value, label, description,
 * border, selected, hidden and answered flags, payload bytes and a code, attributes by index, an
 * image in three forms (object, bytes, path), screen settings and auto capture and forward flags.
 */
package app.quiz.model;

import app.form4.FormViewOptions;

import app.model2.Border;

import app.model4.Lifecycle;

public interface QuizAnswer extends FormViewOptions, Lifecycle {
  public short getKey(); 

  public Object getValue();
  public String getLabel();
  public String getDescription();
  public Border getBorder();

  public boolean isSelected(); 
  public boolean isHidden();
  public byte[] getPayload();
  public boolean isAnswered(); 
  public byte getAnswerCode();

	Object getAttribute(int index);
	byte getEventType();
	int getForwardTarget();
	String getIdentifier();
	Object getImage();
	byte[] getImageData();
	String getImagePath();
	Border getMargins();
	String getScreenText();
	byte getScreenType();
	boolean isAutoCapture();
	boolean isAutoForward();
	boolean isEditable();
}
