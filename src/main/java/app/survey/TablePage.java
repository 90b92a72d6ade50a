package app.survey;

import app.events3.EventOptions;
import app.form3.FormAttributes;
import app.manager.AppEnvironment;
import app.synevel.AnswerRecord;
import app.synevel.Question;
import app.quiz.model.QuizSection;
import app.data.DataAccessManager;
import app.reply.AnswerOptions;
import app.reply.NavigationAnswer;
import app.reply.PreparedAnswer;
import app.reply.PreparedReply;

import app.bus.EventBus;

import field.AnswerGroupModel;

import java.util.Enumeration;

/**
 * Answer group shown as a table page. The layout mode comes from screenType: compactLayout is true
 * only for screen type 13, and most callbacks below branch on it.
 */
public class TablePage extends AnswerGroupModel implements QuizSection {

   private boolean compactLayout;

   public TablePage(int displayField, boolean isNewContact, AppEnvironment context,
                    EventOptions params, AnswerOptions cache,
                    Question questionMapping, DataAccessManager dataAccessProvider,
                    EventBus mapAnswerCallback) {
      super(displayField, isNewContact, context, params, cache, questionMapping, dataAccessProvider, mapAnswerCallback);
   }

   @Override
   public PreparedReply[] getReplyArray() {
      return selectedAnswers();
   }

   @Override
   public void onEnabledChanged(boolean flag) {
      if (compactLayout && !flag) {
         // In compact layout, disabling the page keeps a copy of the current navigation answer,
         // rebuilt with a false flag. A null navigation stores null rather than failing.
         this.savedNavigation = this.navigation == null ? null :
                 new NavigationAnswer(this.navigation.getPreparedAnswer(), false);
      }
      // Only the non-compact layout keeps a selection, so re-enabling or disabling it picks the
      // first available entry again.
      if (!this.compactLayout) {
         this.selectFirstAvailable();
      }
   }

   @Override
   public PreparedAnswer[][] getAnswerMatrix(Enumeration type) {
      // Compact layout collects answers for two type codes (68 and 72); the other layout collects
      // only 68.
      return this.collectAnswers(type, this.compactLayout ? new short[] {
              68,
              72 } : new short[] { 68 });
   }

   @Override
   public void applyReplyChange(PreparedReply reply) {
      if (this.compactLayout) {
         this.applyCompactReply( reply);
      } else {
         this.processReply( reply);
      }
   }

   @Override
   public int getLabelMaxWidth(int preveval) {
      // Label width reads attribute slot 1 and value width reads slot 0, both passing 9999 as the
      // last argument.
      return (FormAttributes.lookupInt(1, this.answerLookup.getSecondaryAt(preveval), this.attributes, 9999));
   }

   @Override
   public void resetState() {
      // Compact layout keeps no selection here, so a reset has nothing to clear.
      if (!this.compactLayout) {
         this.clearSelection();
      }
   }

   @Override
   public PreparedAnswer getCurrentAnswer() {
      return super.getCurrentAnswer();
   }

   @Override
   public void applyAnswerReply(PreparedAnswer repeatcount, PreparedReply name) {
      if (this.compactLayout) {
         this.applyCompactAnswer(repeatcount, name);
      } else {
         this.applyAnswerState(repeatcount, name);
      }
   }

   @Override
   public int getValueMaxWidth(int count) {
      return (FormAttributes.lookupInt(0, this.answerLookup.getSecondaryAt(count), this.attributes, 9999));
   }

   @Override
   public void unregisterRadioAnswer(short i, String activetilinggkey) throws Exception {
      // Removal comes first, so the reselection below cannot land on the entry that was just
      // removed.
      this.removeAnswer(i, activetilinggkey);
      if (!this.compactLayout) {
         this.selectFirstAvailable();
      }

   }

   @Override
   public int getPageSize() {
      return Locales.getInstance().getSettings().getPageSize();
   }

   @Override
   public boolean setAnswerEnabled(short key, String answerKey, boolean orderBy) {
      // An unknown key/answerKey pair changes nothing and returns false.
      PreparedAnswer call = this.answerLookup.findByIdAndKey(key, answerKey);
      if (call == null) {
         return false;
      } else {
         // The flag is set before the layout-specific apply and the listener notification, so both
         // see the updated answer.
         call.setCompact(orderBy);
         this.applyReplyChange(call);
         this.notifyAnswerChanged(call);
         return true;
      }
   }

   @Override
   public boolean isCycleActive() {
      return this.isCycleRunning();
   }

   @Override
   protected void loadAnswerRecords(AnswerRecord[] i) {
      this.addAnswers(i);
   }

   @Override
   public byte getTopPadding() {
      return this.style.getTopPadding();
   }

   @Override
   public boolean isHighlighted() {
      // Highlighting applies only on screen type 7; every other screen reports false.
      return this.isKnownKey == 7 ? this.style.isHighlighted() : false;
   }

   @Override
   public byte getBottomPadding() {
      return this.style.getBottomPadding();
   }

   @Override
   public boolean isCompactLayout() {
      return this.compactLayout;
   }

   @Override
   public void onSelectionChanged() {
      // Only the compact layout advances the selection on change.
      if (this.compactLayout) {
         this.advanceSelection();
      }
   }

   @Override
   protected PreparedReply createReply(AnswerRecord record) {
      return super.createReply( record);
   }

   @Override
   public boolean isHeaderVisible() {
      return false;
   }

   @Override
   public boolean isNavigable() {
      return false;
   }

   @Override
   public boolean isSelectable() {
      return true;
   }

   @Override
   public boolean isSubmittable() {
      return true;
   }

   // screen type 13 uses the compact layout
   @Override
   protected void updateLayoutFlags() {
      // The flag is derived only here, so a change to screenType has no effect on the branches
      // above until this runs again.
      this.compactLayout = this.isKnownKey == 13;
   }
}
