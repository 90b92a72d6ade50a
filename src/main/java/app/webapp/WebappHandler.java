/*
 * Adapts the answer group model for web screens and exposes it through the ReplyHandler,
 * AnswerHandler and QuizContext interfaces. Most interface methods pass straight to inherited
 * methods of AnswerGroupModel. The state queries return fixed values, so the screen always reports
 * as active, not loaded, editable and not submitted.
 */
package app.webapp;

import app.data.DataAccessManager;
import app.events3.EventOptions;
import field.AnswerGroupModel;
import app.manager.ManagerFactory;
import app.model4.AnswerHandler;
import app.model4.ReplyHandler;
import app.synevel.AnswerRecord;
import app.synevel.Question;
import app.reply.AnswerOptions;
import app.reply.PreparedAnswer;
import app.reply.PreparedReply;

import java.util.Enumeration;

import app.bus.EventBus;
import app.model2.Border;
import app.quiz.model.QuizContext;
import app.mel.SynevelMelRunner;
import sync.SyncManager;

public class WebappHandler extends AnswerGroupModel implements ReplyHandler, AnswerHandler, QuizContext {
   public WebappHandler(int index, boolean active, ManagerFactory managerFactory, EventOptions eventOptions, AnswerOptions answerOptions, Question question, DataAccessManager dataAccessManager, EventBus eventBus) {
      super(index, active, managerFactory, eventOptions, answerOptions, question, dataAccessManager, eventBus);
   }

   /**
    * Definitions are added as given, with no filtering or sorting.
    */
   protected void loadAnswerDefs(AnswerRecord[] records) {
      this.addAnswers(records);
   }

   protected PreparedReply createAnswerReply(AnswerRecord record) {
      // The reply carries the answer's id, client key and text, with null as the last argument.
      return new PreparedReply(record.getAnswerId(), record.getClientKey(), record.getAnswerText(), null);
   }

   protected void initializeAnswers() {
   }

   public boolean isCancelable() {
      return false;
   }

   public boolean isActive() {
      return true;
   }

   public boolean isWebapp() {
      return true;
   }

   public boolean isLoaded() {
      return false;
   }

   public boolean isReadOnly() {
      return false;
   }

   public boolean isSubmitted() {
      return false;
   }

   public void prepareScreen() {
   }

   public PreparedReply[] getReplyArray() {
      return super.getReplyArray();
   }

   public PreparedAnswer[][] getGroupAnswers(Enumeration answers) {
      return this.groupAnswersEnum(answers);
   }

   public void applyReplyChange(PreparedReply reply) {
      this.processReply(reply);
   }

   public void resetState() {
      this.setAllFlags(true, true);
   }

   public PreparedAnswer getCurrentAnswer() {
      return super.getCurrentAnswer();
   }

   public void applyAnswerReply(PreparedAnswer answer, PreparedReply reply) {
      this.applyAnswerState(answer, reply);
   }

   public void unregisterRadioAnswer(short answerId, String key) throws Exception {
      this.removeAnswer(answerId, key);
   }

   // The web screens (WebLinkView, type 12; CordovaScreenView, 32/34): the first answer's
   // definition holds the address (its answers are replies, not listed answers); the page loads
   // again when the model is rebound, as it is never loaded; the screen's scripts run on this model.

   public String getUrl() {
      AnswerRecord[] answers = this.question.getAnswers();
      // Null when the question has no answers.
      return answers != null && answers.length > 0 ? answers[0].getAnswerText() : null;
   }

   public Border getState() {
      // Uses the first answer, index 0, as getUrl does.
      return this.getAnswerHorDims(0);
   }

   public boolean isClosed() {
      // Always true, since isLoaded always returns false.
      return !this.isLoaded();
   }

   public boolean isReady() {
      // Always true, following isActive, as is showsLoadingProgress.
      return this.isActive();
   }

   public boolean showsLoadingProgress() {
      return this.isActive();
   }

   public int getScreenId() {
      return this.getId();
   }

   public SynevelMelRunner getRunner() {
      return this.getScreenActions();
   }

   public SyncManager getSyncManager() {
      // Relies on the inherited environment being a ManagerFactory; any other type makes the cast
      // throw ClassCastException.
      return ((ManagerFactory) this.environment).getSyncManager();
   }
}
