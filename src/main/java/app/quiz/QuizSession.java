package app.quiz;

import app.bus.EventBus;

import app.core2.ZenlaroClientProxy;

import app.codes.ByteCodeSets;

import app.data.DataAccessManager;

import app.error.ProtocolException;

import app.events3.EventOptions;

import field.AnswerGroupModel;

import app.form3.FormAttributes;

import app.form4.ChoiceOption;

import app.form4.LabelSpec;

import app.events2.TextValueData;

import app.model2.Border;

import app.model2.Canvas2;

import app.model2.Color2;

import app.model2.ValueSource;

import app.state.ScreenBase;

import app.manager.ManagerFactory;

import app.synevel.AnswerRecord;

import app.synevel.Question;

import app.quiz.model.QuizFull;

import app.reply.AnswerOptions;

import app.reply.PreparedAnswer;

import app.reply.PreparedReply;

import app.util.StringUtil;

import app.validation.AnswerValidator;

import formatter.FieldFormatter;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Quiz answer group whose fixed answers make it always submitting, never read-only or timed.
 * Because of that, every saved answer is routed back through processReply.
 */
public class QuizSession extends AnswerGroupModel implements QuizFull {
   
   
   public QuizSession(int selId, boolean printSelected, ManagerFactory factory,
         EventOptions tEventOptions, AnswerOptions alternativeAnswers,
         Question tQuestion,   DataAccessManager transactionManager, 
         EventBus executor) {
      super(selId, printSelected, factory, tEventOptions, alternativeAnswers, tQuestion, transactionManager, executor);
   }
   
   
   /**
    * Numeric or date answers are only included once they are touched.
    * @return the answers which shall be visible
    */
   @Override
   public PreparedReply[] getReplyArray() {
      // Answers keep the order of the AnswerLookup enumeration. A numeric or date answer is
      // skipped until touched, and every other answer is always included.
      Vector all = new Vector();
      Enumeration i = answerLookup.enumerateEntries();
      while (i.hasMoreElements()) {
         PreparedAnswer a = (PreparedAnswer) i.nextElement();
         byte type = a.getExtFlags();
         if (FieldFormatter.isNumericOrDate(type) && a.isTouched()) {
            all.addElement(a);
         }
         else if (FieldFormatter.isNumericOrDate(type) == false) {
            all.addElement(a);
         }
      }
      return PreparedReply.toArray(all);       
   }
   
   
   public String getHintText(int answerIndex) {
      PreparedAnswer a = answerLookup.getSecondaryAt(answerIndex);
      return FormAttributes.lookupNonNullText(a, replacementMap);
   }
   
   
   /**
    * Splits the passed answers, reports every registered answer that does not define a valid item
    * and replaces the registered answers by the selected ones.
    * @param tAnswers the answers to split
    * @return the first and third group of the split and the selected registered answers in between
    */
   @Override
   public PreparedAnswer[][] getGroupAnswers(Enumeration tAnswers) {
      // splitAnswers yields three groups. Only the middle one is prepared, checked and replaced,
      // while groups 0 and 2 are returned unchanged.
      PreparedAnswer[][] tResults = groupAnswersEnum(tAnswers);
      PreparedAnswer[] registered = tResults[1];
      buildIndexTables(registered);
      for (int i = 0; i < registered.length; i++) {
         PreparedAnswer a = registered[i];
         // A non-null result is the reason the answer fails. It is reported as protocol error 283,
         // but the loop goes on and the answer is still relinked below.
         String reason = FieldFormatter.fieldFormat(isKnownKey, a, replacementMap);
         if (reason !=  null) {
            ProtocolException pe = new ProtocolException((short) 283, 
               "The answer with answerId=" + a.getAnswerId() + ", clientKey=" + a.getClientKey() +
                  " does not define a valid item. " + reason, (byte) 2);
            environment.getErrorLog().handleException(pe);
         }
      }
      buildIndexTables(registered);      
      
      // The middle slot of the result holds the registered answers in their group order, indexed
      // again for that order.
      PreparedAnswer[] violating = groupAnswers(registered);
      buildIndexTables(violating);      
      
      return new PreparedAnswer[][]{tResults[0], violating, tResults[2]};
   }   

   
   /** 
    * Applies the reply to its answer. Replies of the types 18, 20 and 21 that are not numbers
    * are validated first; an invalid item is reported and not applied.
    * @param lastAnswer the reply, may be <CODE>null</CODE>
    */
   @Override
   protected void processReply(PreparedReply lastAnswer) {
      if (lastAnswer != null) {
         String keyofAnswer = lastAnswer.getKey();
         PreparedAnswer answer = answerLookup.findByKey(keyofAnswer);
         if (answer != null) {
            byte flags = answer.getExtFlags();
            // A marker-type answer is marked changed for the view, while changes are tracked, when
            // its filled state flips: no reply to non-blank text, or reply to blank text. This
            // runs before the type switch, so it happens even for type 37 and for rejected numbers.
            if (FieldFormatter.isMarkerType(flags) == true && stateTracker.isTracking() == true
                  && ((answer.hasReply() == false && StringUtil.isBlank(lastAnswer.getReplyText()) == false) ||
                  (answer.hasReply() == true && StringUtil.isBlank(lastAnswer.getReplyText()) == true))) {
               changeBuilder.markChanged(keyofAnswer);
            }
            switch (flags) {
               // Type 37 (a radio option) is handed to updateRadioSelection and never reaches
               // applyAnswerState here.
               case 37: {
                  updateRadioSelection(lastAnswer, answer);
                  return;
               }
               case 18:
               case 20: 
               case 21: {
                  try {
                     String value = lastAnswer.getReplyText();
                     // Blank text skips parsing and is applied. Text such as "12" is applied
                     // directly. "1.5", or "99999999999" which overflows int, goes to validation
                     // instead.
                     if (StringUtil.isBlank(value) == false) {
                        Integer.parseInt(value);   // validate number
                     }
                  }
                  catch (NumberFormatException nfe) {
                     String reason = AnswerValidator.validateAnswerDefinition(isKnownKey, flags, answer.getAnswerText(), lastAnswer.getReplyText(), null, false, 
                        false, true);
                     if (reason !=  null) {
                        ProtocolException pe = new ProtocolException((short) 283, 
                           "The answer with answerId=" + answer.getAnswerId() + ", clientKey=" + answer.getClientKey() +
                              " does not define a valid item. " + reason, (byte) 2);
                        environment.getErrorLog().handleException(pe);
                        return;
                     }
                     // A reply that is not an int is still applied when validation returns null.
                  }
                  break;
               }
            }
            applyAnswerState(answer, lastAnswer);
         }
      }
   }


   @Override
   public void resetState() {
      setAllFlags(true, false);
   }


   public boolean isReadOnly(int answerId) {
      PreparedAnswer a = answerLookup.getSecondaryAt(answerId);
      return FormAttributes.lookupNotNoFlag(a, replacementMap);
   }   
   
   
   @Override
   public PreparedAnswer getCurrentAnswer() {
      return super.getCurrentAnswer();
   }


   @Override
   public void applyAnswerReply(PreparedAnswer answer, PreparedReply actualValue) {
      applyAnswerState(answer, actualValue);
   }


   @Override
   public void handleAnswerError(short answerId, String clientKey) throws Exception {      
      super.handleAnswerError(answerId, clientKey);
      removeAnswer(answerId, clientKey);
   }


   /**
    * @return labels for user choice fields
    */
   public String[] getInputCaptions(int answerId) {
      PreparedAnswer a = answerLookup.getSecondaryAt(answerId);
      return FormAttributes.splitTextParts(a, getItemLength(answerId), replacementMap);
   }


   public boolean isRequired(int answerId) {
      PreparedAnswer a = answerLookup.getSecondaryAt(answerId);
      return FormAttributes.lookupYesNoFlag(a, replacementMap);
   }
   
   public int[] getInputLengths(int answerId) {
      PreparedAnswer a = answerLookup.getSecondaryAt(answerId);
      return FormAttributes.parseIntList(a, replacementMap, getItemLength(answerId));
   }



   /**
    * @return the weight, 5 if it lies outside 1 to 10
    */
   public int getWeight(int answerId) {
      PreparedAnswer a = answerLookup.getSecondaryAt(answerId);
      // A missing value defaults to 5. A result outside 1 to 10, such as 0 or 12, also becomes 5,
      // while 7 stays 7.
      int n = FormAttributes.lookupInt(1, a, replacementMap, 5);
      return  (n >= 1 &&  n <= 10) ? n : 5;
   }


   public LabelSpec getLabelSpec(int answerId) {
      // Settings exist only for type 19. Screen size and colour mode are read anew on each call.
      if (getItemType(answerId) != 19) {
         return null;
      }
      return new LabelSpec(
            getItemLabel(answerId), environment.getPlatform().getProfile().isSealed(),
            ZenlaroClientProxy.getInstance().getDisplayMetrics().widthPixels, ZenlaroClientProxy.getInstance().getDisplayMetrics().heightPixels);
   }


   /**
    * @return type, the types 15 and 16 are reported as 8
    */
   @Override
   public byte getItemType(int answerId) {
      PreparedAnswer a = answerLookup.getSecondaryAt(answerId);
      // An unknown answer id yields type 0 rather than an exception.
      if (a == null) {
         return 0;
      }
      byte type = a.getExtFlags();
      // Types 15 and 16 collapse to 8, so callers, including the type 19 and 22 checks here, never
      // see them.
      switch (type) {
      case 15: 
      case 16:
         return 8;
      }
      return type;   
   }


   public boolean isActive() {
      return isTimeLimited();
   }


   @Override
   protected void loadAnswerDefs(AnswerRecord[] contents) {
      addAnswers(contents);
   }
   
   
   @Override
   public boolean isEnabledForType(byte pageFieldType) {
      PreparedAnswer tAnswer = answerAt(firstKeyIndex, pageFieldType);
      // With no answer at firstKeyIndex for this type the type counts as enabled. Otherwise it is
      // enabled only once that answer has a reply.
      return tAnswer != null ? tAnswer.hasReply() : true;
   }
   
   public int getItemLength(int answerId) {
      PreparedAnswer a = answerLookup.getSecondaryAt(answerId);
      return FormAttributes.resolvePositiveInt(a, replacementMap);
   }
   
   
   public byte getKeyboardType(int answerId) {
      PreparedAnswer a = answerLookup.getSecondaryAt(answerId);
      return FormAttributes.resolveClampedByte(a, replacementMap);
   }


   @Override
   protected void updateAnswerState(PreparedAnswer lastAnswer,
         boolean isInvalidRegistration) {
      super.updateAnswerState(lastAnswer, isInvalidRegistration);
      // Always true here, so base handling runs first and then processReply for every save. For
      // link-code quizzes an invalid registration additionally moves the selection to the first
      // available item.
      if (isSubmitting() == true) {
         processReply(lastAnswer);         
         if (isInvalidRegistration == true && ByteCodeSets.isLinkCode(isKnownKey)) {
            selectFirstAvailable();
         }
      }
   }


   @Override
   protected PreparedReply createAnswerReply(AnswerRecord answer) {
      return createReply(answer);
   }
   
   
   public LabelSpec[] getLabelSpecs(int answerId) {
      // Only type 22 has sub-items. There is one LabelSpec per choice option in order, sharing
      // the colour mode and a screen size read once. No options give an empty array.
      if (getItemType(answerId) != 22) {
         return null;
      }
      ChoiceOption[] options = getChoiceOptions(answerId);
      LabelSpec[] items = new LabelSpec[options.length];
      boolean silent = environment.getPlatform().getProfile().isSealed();
      int w = ZenlaroClientProxy.getInstance().getDisplayMetrics().widthPixels;
      int h = ZenlaroClientProxy.getInstance().getDisplayMetrics().heightPixels;
      for (int i = 0; i < options.length; i++) {
         items[i] = new LabelSpec(options[i].getLabel(), silent, w, h);
      }
      return items;
   }


   public boolean isAllowed() {
      return true;
   }


   public void onStop() {
   }


   protected void onStart() { 
   }


   public boolean isSupported() { 
      return true;
   }

   
   public boolean isReadOnly() { 
      return false;
   }


   public boolean isTimed() { 
      return false;
   }


   /**
    * Returning true makes updateAnswerState forward every save to processReply.
    */
   public boolean isSubmitting() { 
      return true;
   }

   // The form view (MultiTextScreenView, ItemViewFactory, ViewFactory): one field per answer,
   // its kind the answer's item type.

   /** A group is expanded once its header answer has a reply. */
   public boolean isGroupExpanded(byte groupId) {
      return isEnabledForType(groupId);
   }

   public byte getType(int answerId) {
      return getItemType(answerId);
   }

   public byte getFieldType(int answerId) {
      return getItemType(answerId);
   }

   public byte getFieldType() {
      return isKnownKey;
   }

   /** The field's value: an editable answer's reply, else the reply or, without one, the answer's text. */
   public String getStringValue(int answerId) {
      PreparedAnswer a = answerLookup.getSecondaryAt(answerId);
      if (a == null) {
         return null;
      }
      return isEditable(answerId) ? a.getReplyText() : StringUtil.replaceWithMap(replacementMap, a.getDisplayText());
   }

   /** The answer's reply. */
   public String getValue(int answerId) {
      PreparedAnswer a = answerLookup.getSecondaryAt(answerId);
      return a != null ? a.getReplyText() : null;
   }

   public String getDateText(int answerId) {
      return getValue(answerId);
   }

   public Object prepareValue(int answerId) {
      return getValue(answerId);
   }

   public String getHint(int answerId) {
      PreparedAnswer a = answerLookup.getSecondaryAt(answerId);
      return a != null ? a.getHint() : null;
   }

   /** The format the value is shown in: the answer's display part 1. */
   public String getFormat(int answerId) {
      return FormAttributes.lookupTextBeforeMark(1, answerLookup.getSecondaryAt(answerId), replacementMap);
   }

   public String getRadioLabel(int answerId) {
      return getAnswerNameAt(answerId);
   }

   /** The answer's client key, which the view's answer records carry. */
   public String getPairing(int answerId) {
      return getClientKey(answerId);
   }

   public ChoiceOption[] getChoices(int answerId) {
      return getChoiceOptions(answerId);
   }

   /** The value of the choice with the given label. */
   public String getChoiceKey(int answerId, String label) {
      return FormAttributes.findOptionValue(getChoices(answerId), label);
   }

   public boolean isClickable(int answerId) {
      return requestFlag && isAnswerEnabled(answerId);
   }

   public boolean isEditable(int answerId) {
      return isClickable(answerId) && !isReadOnly(answerId);
   }

   public boolean isMutable(int answerId) {
      return isAnswerEnabled(answerId);
   }

   public boolean isDisplayInput(int answerId) {
      return isEditable(answerId);
   }

   public boolean isSelectable(int answerId) {
      return isAnswerEnabled(answerId);
   }

   /** Text boxes (type 17) take several lines. */
   public boolean isMultiline(int answerId) {
      return getItemType(answerId) == 17;
   }

   public int getMaxLength(int answerId) {
      PreparedAnswer a = answerLookup.getSecondaryAt(answerId);
      return a != null ? a.getMaxLength() : 0;
   }

   /** The number of a split input's parts (MultiInputField.init's box count). */
   public int getTotalLength(int answerId) {
      return getItemLength(answerId);
   }

   /** The text the parts of a split input are joined with. */
   public String getConcatPropertyName(int answerId) {
      return FormAttributes.lookupAltText(answerLookup.getSecondaryAt(answerId), replacementMap);
   }

   /** Type 24 splits its value into single characters. */
   public boolean isCharArray(int answerId) {
      return getItemType(answerId) == 24;
   }

   public boolean getSecuredInputs(int answerId) {
      PreparedAnswer a = answerLookup.getSecondaryAt(answerId);
      return a != null && a.isLocked();
   }

   public boolean getInputConfig() {
      return acceptsTextInput();
   }

   public byte getSelectionMode(int answerId) {
      return FormAttributes.resolveModeByte(answerLookup.getSecondaryAt(answerId), styleBuilder);
   }

   // Sliders and number pickers: the range and step of the answer.

   // FormAttributes.resolveMaxFloat gives the lower bound and resolveMinFloat the upper one.
   public Object getStartValue(int answerId) {
      return Integer.valueOf((int) FormAttributes.resolveMaxFloat(answerLookup.getSecondaryAt(answerId), replacementMap));
   }

   public Object getEndValue(int answerId) {
      return Integer.valueOf((int) FormAttributes.resolveMinFloat(answerLookup.getSecondaryAt(answerId), replacementMap));
   }

   public Object getStepValue(int answerId) {
      PreparedAnswer a = answerLookup.getSecondaryAt(answerId);
      float lower = FormAttributes.resolveMaxFloat(a, replacementMap);
      float upper = FormAttributes.resolveMinFloat(a, replacementMap);
      return Integer.valueOf((int) FormAttributes.resolveStepFloat(a, replacementMap, lower, upper));
   }

   public byte getPosition(int answerId) {
      return getAlign(answerId);
   }

   // Button items: rows of the answer's input lengths.

   /** The answer's column size type when it has one, else the customizing's default. */
   public byte getColumnSizeType(int answerId) {
      PreparedAnswer a = answerLookup.getSecondaryAt(answerId);
      return (a != null && a.getLower() != null) ? a.getLower().byteValue() : styleBuilder.getColumnSizeType();
   }

   public byte getNumberOfRows(int answerId) {
      return FormAttributes.resolveOrdinalByte(answerLookup.getSecondaryAt(answerId), (byte) 1);
   }

   public int[] getNumberOfColumns(int answerId) {
      return getInputLengths(answerId);
   }

   public int getButtonStyle(int answerId) {
      return getWeight(answerId);
   }

   public byte getLabelPosition() {
      return getAlign();
   }

   // Looks.

   public Object getImage(int answerId) {
      return getIcon(answerId);
   }

   public boolean hasBackgroundColor(int answerId) {
      return hasBackground(answerId);
   }

   public boolean isBackgroundEnabled(int answerId) {
      return hasBackground(answerId);
   }

   public boolean getFlags(int answerId) {
      return hasBackground(answerId);
   }

   public int getBorderColor(int answerId) {
      return styleBuilder.getLineColor();
   }

   public Color2 getHintColor(int answerId) {
      return getDescriptionColor(answerId);
   }

   public Color2 getErrorColor(int answerId) {
      return getDescriptionColor(answerId);
   }

   public byte getLabelAlignment(int answerId) {
      return getAlign(answerId);
   }

   public Object getTitleAlignment(int answerId) {
      return Byte.valueOf(getAlign(answerId));
   }

   public byte getGravity(int answerId) {
      return getAlign(answerId);
   }

   public Border getMargins(int answerId) {
      return getAnswerHorDims(answerId);
   }

   public byte[] getPadding(int answerId) {
      return getPaddingSpacing(answerId);
   }

   /** The label's alignment: the answer's hint code, else the customizing's default. */
   public Byte getLabelTextAlignment(int answerId) {
      return Byte.valueOf(FormAttributes.resolveHintCodeByte(answerLookup.getSecondaryAt(answerId), styleBuilder));
   }

   /** The value's alignment: the answer's level code, else 0. */
   public Byte getValueTextAlignment(int answerId) {
      PreparedAnswer a = answerLookup.getSecondaryAt(answerId);
      return a != null && a.getLevelCode() != null ? a.getLevelCode() : Byte.valueOf((byte) 0);
   }

   public ValueSource getValueSource() {
      return getFont();
   }

   public Canvas2 getCanvas() {
      return getStyle();
   }

   public byte getEventId(int answerId) {
      return getAnswerTypeAt(answerId);
   }

   // Date fields (ValueDataSource): title, time format and style, then the configured look.

   public byte getDate(int answerId) {
      return getKeyboardType(answerId);
   }

   public Color2 getLabel(int answerId) {
      return getLabelColor(answerId);
   }

   public boolean getFormatter(int answerId) {
      return isEditable(answerId);
   }

   public boolean getResourceProvider(int answerId) {
      return hasBackground(answerId);
   }

   public int getStyleId(int answerId) {
      return getBackgroundColor(answerId);
   }

   public byte getImageProvider(int answerId) {
      return getAlign(answerId);
   }

   public boolean getErrorCallback(int answerId) {
      return isRequired(answerId);
   }

   // Groups: first-key groups fold open and shut, second-key groups are laid out in a row.

   public boolean isGroupItem(int answerId) {
      return isGroupMember(answerId);
   }

   public boolean isGrouped(int answerId) {
      return getGroupId(answerId) != -1;
   }

   public boolean isHorizontalGroup(byte groupId) {
      return groupId != -1 && isAnswerSelected(groupId);
   }

   public boolean isInHorizontalGroup(int answerId) {
      return isGroupMember(answerId) && isHorizontalGroup(getGroupId(answerId));
   }

   public int[] getGroupItemIndices(byte groupId) {
      return isHorizontalGroup(groupId) ? indicesBySecondKey(groupId) : indicesByFirstKey(groupId);
   }

   /** The first-key group a row group's header sits in, or -1. */
   public byte getParentGroup(byte groupId) {
      PreparedAnswer header = groupId != -1 ? answerAt(secondKeyIndex, groupId) : null;
      return header != null ? header.getGroup() : -1;
   }

   /** Whether a group header's members include a group header. */
   public boolean hasSubgroup(int answerId) {
      int[] members = getGroupItemIndices(getGroupId(answerId));
      for (int i = 0; i < members.length; i++) {
         if (members[i] != answerId && isGroupHeader(members[i])) {
            return true;
         }
      }
      return false;
   }

   /** Whether the item's group header is among the filtered positions. */
   public boolean isInFilteredGroup(int answerId, int[] filter) {
      byte groupId = getGroupId(answerId);
      for (int i = 0; groupId != -1 && i < filter.length; i++) {
         if (filter[i] != answerId && isGroupHeader(filter[i]) && getGroupId(filter[i]) == groupId) {
            return true;
         }
      }
      return false;
   }

   public boolean getGroupStyle(byte groupId) {
      return !isSpanning(groupId);
   }

   public byte getGroupColumns(byte groupId) {
      return mapFillViewport(groupId);
   }

   public byte getGroupAlignment(byte groupId) {
      return mapGroupKind(groupId);
   }

   // The screen.

   public String getScreenText() {
      return question.getText();
   }

   public int getScreenId() {
      return index;
   }

   public int getFocusIndex() {
      return getScrollIndex();
   }

   /** The text typed into the search bar, kept for the view when it is built again. */
   private String searchText;

   @Override
   public void applyScreenData(TextValueData search) {
      this.searchText = search.getText();
   }

   public String getSearchText() {
      return searchText;
   }

   /** The search bar is shown from as many answers as the options' search threshold on. */
   public boolean getSearchSettings() {
      return getAnswerCount() >= styleBuilder.getSearchThreshold();
   }

   public boolean isOpen() {
      return stateTracker.isActive();
   }

   /** Screens sort by their place in the page. */
   public int compareTo(Object other) {
      return index - ((ScreenBase) other).getGap();
   }
}
