package ui;

import app.bus.EventBus;
import app.data.DataAccessManager;
import app.events3.EventOptions;
import app.manager.ManagerFactory;
import app.synevel.AnswerRecord;
import app.synevel.Question;
import app.quiz.model.QuizReview;
import app.reply.AnswerOptions;
import app.reply.PreparedAnswer;
import app.reply.PreparedReply;
import field.AnswerGroupModel;

import java.util.Enumeration;

/**
 * Adapts AnswerGroupModel to QuizReview by delegating each call to a base-class helper. It reports
 * a single-select, clearable, unsortable group.
 */
public class DefaultSurface extends AnswerGroupModel implements QuizReview {

  public DefaultSurface(int index, boolean disabled, ManagerFactory uiFactory, EventOptions options, AnswerOptions answerOptions, Question question,
    DataAccessManager dataAccessManager, EventBus eventBus)
  {
    super(index, disabled, uiFactory, options, answerOptions, question, dataAccessManager, eventBus);
  }

  @Override public PreparedReply[] getReplies() {
    return selectedAnswers();
  }

  /**
   * The new enabled flag is not read; any change re-runs the first-available selection.
   */
  @Override public void onEnabledChanged(boolean enabled) {
    selectFirstAvailable();
  }

  @Override public PreparedAnswer[][] getAnswerGrid(Enumeration selection) {
    return buildAnswerGrid(selection);
  }

  @Override public void selectReply(PreparedReply preparedAnswer) {
    processReply(preparedAnswer);
  }

  @Override public void reset() {
    clearSelection();
  }

  @Override public PreparedAnswer getCurrentAnswer() {
    return super.getCurrentAnswer();
  }

  @Override public void assignReply(PreparedAnswer element, PreparedReply answer) {
    bindReply(element, answer);
  }

  /**
   * Removal is followed by the same re-selection as an enabled change, so the group gets a fresh
   * selection pass afterwards.
   */
  @Override public void unregisterRadioAnswer(short codeId, String radioReplyValue) throws Exception {
    removeAnswer(codeId, radioReplyValue);
    selectFirstAvailable();
  }

  @Override public boolean isAnswered() {
    return hasAnswer();
  }

  @Override public boolean isTimed() {
    return isTimeLimited();
  }

  @Override protected void applyCorrectAnswers(AnswerRecord[] correctAnswers) {
    setCorrectAnswers(correctAnswers);
  }

  @Override protected PreparedReply toReply(AnswerRecord correctAnswer) {
    return createReply(correctAnswer);
  }

  @Override public boolean isSelectable() {
    return true;
  }

  @Override public boolean isMultiSelect() {
    return false;
  }

  @Override public boolean isSortable() {
    return false;
  }

  @Override public boolean isClearable() {
    return true;
  }

  @Override public void refreshView() {
  }

  @Override protected void updateView() {
  }
}
