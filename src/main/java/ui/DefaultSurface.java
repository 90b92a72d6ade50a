package ui;

import app.bus.EventBus;
import app.data.DataAccessManager;
import app.events2.TextValueData;
import app.events3.EventOptions;
import app.manager.ManagerFactory;
import app.model2.Border;
import app.model2.Color2;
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

  private String searchText;

  public DefaultSurface(int index, boolean multiScreen, ManagerFactory environment, EventOptions eventOptions, AnswerOptions answerOptions, Question question,
    DataAccessManager dataAccessManager, EventBus eventBus)
  {
    super(index, multiScreen, environment, eventOptions, answerOptions, question, dataAccessManager, eventBus);
  }

  @Override public PreparedReply[] getReplyArray() {
    return selectedAnswers();
  }

  /**
   * The new enabled flag is not read; any change re-runs the first-available selection.
   */
  @Override public void onEnabledChanged(boolean enabled) {
    selectFirstAvailable();
  }

  @Override public PreparedAnswer[][] getGroupAnswers(Enumeration selection) {
    return groupAnswersEnum(selection);
  }

  @Override public void applyReplyChange(PreparedReply preparedAnswer) {
    processReply(preparedAnswer);
  }

  @Override public void resetState() {
    clearSelection();
  }

  @Override public PreparedAnswer getCurrentAnswer() {
    return super.getCurrentAnswer();
  }

  @Override public void applyAnswerReply(PreparedAnswer element, PreparedReply answer) {
    applyAnswerState(element, answer);
  }

  /**
   * Removal is followed by the same re-selection as an enabled change, so the group gets a fresh
   * selection pass afterwards.
   */
  @Override public void handleAnswerError(short codeId, String radioReplyValue) throws Exception {
    removeAnswer(codeId, radioReplyValue);
    selectFirstAvailable();
  }

  @Override public boolean isScreenReady() {
    return hasAnyAnswer();
  }

  public boolean isTimed() {
    return isTimeLimited();
  }

  @Override protected void loadAnswerDefs(AnswerRecord[] correctAnswers) {
    addAnswers(correctAnswers);
  }

  @Override protected PreparedReply createAnswerReply(AnswerRecord correctAnswer) {
    return createReply(correctAnswer);
  }

  public boolean isSelectable() {
    return true;
  }

  @Override public boolean isMultiSelect() {
    return false;
  }

  public boolean isSortable() {
    return false;
  }

  public boolean isClearable() {
    return true;
  }

  public void refreshView() {
  }

  protected void updateView() {
  }

  // The list of SingleSelectScreenView: one selection item per answer, with a search bar over long
  // lists.

  /** The search bar shows with the search option and at least the threshold's number of items. */
  @Override public boolean isSearchActive() {
    return eventOptions.isExclusive() && getItemCount() >= styleBuilder.getSearchThreshold();
  }

  /** The text of the search bar, as the page last handed it in. */
  @Override public String getSearchText() {
    return searchText;
  }

  @Override public void applyScreenData(TextValueData search) {
    searchText = search.getText();
    showMatches(searchText);
  }

  @Override public boolean isSelectable(int index) {
    return isAnswerEnabled(index);
  }

  /** The answer's picture. */
  @Override public Object getItemIcon(int index) {
    return getIcon(index);
  }

  @Override public Color2 getItemColor(int index) {
    return getLabelColor(index);
  }

  @Override public byte getItemStyle(int index) {
    return getAlign(index);
  }

  @Override public byte getDescriptionImage(int index) {
    return getAlign(index);
  }

  /**
   * The list's item is picked when its answer holds the reply, as a multiple choice row is checked
   * (ReplyManager.isChecked); AnswerGroupModel's isItemSelected tells a marked group entry instead.
   */
  @Override public boolean isItemSelected(int index) {
    return hasAnswer(index);
  }

  /** A selected item is set off by the options' background colour. */
  @Override public boolean getItemBackground(int index) {
    return isItemSelected(index);
  }

  @Override public int getItemBackgroundStyle(int index) {
    return styleBuilder.getBackgroundColor();
  }

  @Override public Border getItemMargins(int index) {
    return getAnswerHorDims(index);
  }

  @Override public Border getItemPadding(int index) {
    return getAnswerPadding(index);
  }

  /** The label read out for the item. */
  @Override public String getItemAttributes(int index) {
    return getItemText(index);
  }

  /** A selected item is read out also when it is not focused. */
  @Override public boolean getItemFormat(int index) {
    return isItemSelected(index);
  }
}
