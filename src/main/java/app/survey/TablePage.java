/*
 * Builds a page of answers on AnswerGroupModel and also serves QuizSection for an image-menu view.
 * Most behaviour splits on compactLayout, set in initializeAnswers when screen type isKnownKey is
 * 13. Compact pages track one selection and read rows of types 68 and 72. Other pages process
 * replies directly, select the first available answer after enable changes and errors, and read
 * only type 68. The QuizSection getters mostly forward to inherited lookups and to styleBuilder.
 */
package app.survey;

import app.events3.EventOptions;
import app.form3.FormAttributes;
import app.manager.AppEnvironment;
import app.model2.Border;
import app.model2.Color2;
import app.synevel.AnswerRecord;
import app.synevel.Question;
import app.quiz.model.QuizSection;
import app.data.DataAccessManager;
import app.reply.AnswerOptions;
import app.reply.NavigationAnswer;
import app.reply.PreparedAnswer;
import app.reply.PreparedReply;
import app.util.StringUtil;

import app.bus.EventBus;

import field.AnswerGroupModel;

import java.util.Enumeration;

public class TablePage extends AnswerGroupModel implements QuizSection {

   /**
    * This stays false until initializeAnswers runs, so earlier calls take the non-compact branch.
    */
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
      // When a compact page is disabled, it keeps its current selection as a NavigationAnswer with
      // false, or null if nothing is selected. A non-compact page instead selects the first
      // available answer on every change.
      if (compactLayout && !flag) {
         this.previousSelection = this.selection == null ? null :
                 new NavigationAnswer(this.selection.getPreparedAnswer(), false);
      }
      if (!this.compactLayout) {
         this.selectFirstAvailable();
      }
   }

   @Override
   public PreparedAnswer[][] getGroupAnswers(Enumeration type) {
      // Compact pages parse rows of types 68 and 72, others only 68.
      return this.parseRowsOfTypes(type, this.compactLayout ? new short[] {
              68,
              72 } : new short[] { 68 });
   }

   @Override
   public void applyReplyChange(PreparedReply reply) {
      if (this.compactLayout) {
         this.updateSelection(reply);
      } else {
         this.processReply( reply);
      }
   }

   @Override
   public int getAnswerY(int preveval) {
      // The y position reads attribute slot 1 and the x position slot 0, both passing 9999 as the
      // last argument.
      return (FormAttributes.lookupInt(1, this.answerLookup.getSecondaryAt(preveval), this.replacementMap, 9999));
   }

   @Override
   public void resetState() {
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
         this.updateRadioSelection(name, repeatcount);
      } else {
         this.applyAnswerState(repeatcount, name);
      }
   }

   @Override
   public int getAnswerX(int count) {
      return (FormAttributes.lookupInt(0, this.answerLookup.getSecondaryAt(count), this.replacementMap, 9999));
   }

   @Override
   public void handleAnswerError(short i, String activetilinggkey) throws Exception {
      // The answer is removed first. A non-compact page then selects the first available answer
      // again.
      this.removeAnswer(i, activetilinggkey);
      if (!this.compactLayout) {
         this.selectFirstAvailable();
      }

   }

   @Override
   public int getPageSize() {
      // This returns the style's background colour value, not a count.
      return this.styleBuilder.getBackgroundColor();
   }

   public boolean setAnswerEnabled(short key, String answerKey, boolean orderBy) {
      // When no answer matches the id and key, the method returns false and changes nothing.
      // Otherwise it sets the compact flag from orderBy, sends the answer through applyReplyChange
      // and marks its key as changed.
      PreparedAnswer call = this.answerLookup.findByIdAndKey(key, answerKey);
      if (call == null) {
         return false;
      } else {
         call.setCompact(orderBy);
         this.applyReplyChange(call);
         this.changeBuilder.markChanged(call.getKey());
         return true;
      }
   }

   @Override
   public boolean isSelectionPending() {
      return super.isSelectionPending();
   }

   @Override
   protected void loadAnswerDefs(AnswerRecord[] i) {
      this.addAnswers(i);
   }

   public byte getTopPadding() {
      return this.styleBuilder.getPaddingTop();
   }

   public boolean isHighlighted() {
      // Only screen type 7 asks the style; every other type gives false.
      return this.isKnownKey == 7 ? this.styleBuilder.isHighlighted() : false;
   }

   public byte getBottomPadding() {
      return this.styleBuilder.getPaddingBottom();
   }

   public boolean isCompactLayout() {
      return this.compactLayout;
   }

   @Override
   public void prepareScreen() {
      if (this.compactLayout) {
         this.advanceSelection();
      }
   }

   @Override
   protected PreparedReply createReply(AnswerRecord record) {
      return super.createReply( record);
   }

   /**
    * These four flags are fixed for this page type.
    */
   public boolean isHeaderVisible() {
      return false;
   }

   public boolean isNavigable() {
      return false;
   }

   public boolean isSelectable() {
      return true;
   }

   public boolean isSubmittable() {
      return true;
   }

   // screen type 13 uses the compact layout
   @Override
   protected void initializeAnswers() {
      // This must run before the other methods, since they branch on compactLayout.
      this.compactLayout = this.isKnownKey == 13;
   }

   // QuizSection: the image menu (ImageMenuScreenView), one hot spot per answer at its position.

   /** The screen type: 7 and 14 answer as an event, the others go to the target screen. */
   @Override
   public byte getSelectionType() {
      return this.isKnownKey;
   }

   @Override
   public int getTargetScreen() {
      return getScreenKey();
   }

   @Override
   public boolean showsTextLabel() {
      return isHighlighted();
   }

   @Override
   public String getQuestionText() {
      // Placeholders in the question's text are replaced from replacementMap.
      return StringUtil.replaceWithMap(this.replacementMap, this.question.getText());
   }

   /**
    * The background: the picture of the question's first answer that is no spot (not of the spot
    * types that getGroupAnswers sets apart), decoded anew on each call (the view recycles it), or null.
    */
   @Override
   public Object getBackgroundImage() {
      PreparedAnswer[] others = this.answerLookup.getPrimaryEntries();
      for (int i = 0; others != null && i < others.length; i++) {
         byte[] data = others[i].getPayload();
         // Null and empty payloads are skipped. If the first non-empty one cannot be decoded,
         // BitmapFactory returns null and later entries are not tried.
         if (data != null && data.length > 0) {
            return android.graphics.BitmapFactory.decodeByteArray(data, 0, data.length);
         }
      }
      return null;
   }

   /** The answer's picture. */
   @Override
   public Object getAnswerIcon(int index) {
      return getIcon(index);
   }

   @Override
   public Object getPayload() {
      // This returns the background image, so each call decodes it again.
      return getBackgroundImage();
   }

   @Override
   public int getBorderColor() {
      return this.styleBuilder.getLineColor();
   }

   @Override
   public int getBorderWidth() {
      // The width comes from the style's top border only.
      return this.styleBuilder.getBorderTop();
   }

   @Override
   public byte getBorderStyle() {
      return this.styleBuilder.getDefaultKind();
   }

   @Override
   public byte getDepthCode() {
      // The depth code is the top padding and the style code below is the bottom padding.
      return getTopPadding();
   }

   @Override
   public byte getStyleCode() {
      return getBottomPadding();
   }

   @Override
   public int getCount() {
      return getAnswerCount();
   }

   @Override
   public short getAnswerKey(int index) {
      return getItemKey(index);
   }

   @Override
   public String getAnswerValue(int index) {
      return getItemValue(index);
   }

   @Override
   public String getAnswerText(int index) {
      return getItemText(index);
   }

   @Override
   public byte getAnswerEvent(int index) {
      return getItemEventId(index);
   }

   @Override
   public String getAnswerLabel(int index) {
      return getItemLabel(index);
   }

   @Override
   public Color2 getAnswerTextStyle(int index) {
      return getLabelColor(index);
   }

   @Override
   public byte getAnswerTextAlignment(int index) {
      return getAlign(index);
   }

   @Override
   public Border getAnswerMargins(int index) {
      return getAnswerHorDims(index);
   }

   @Override
   public boolean isAnswerSelected(int index) {
      return isItemSelected(index);
   }
}
