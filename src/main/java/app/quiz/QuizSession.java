package app.quiz;

import app.bus.EventBus;

import app.codes.ByteCodeSets;

import app.data.DataAccessManager;

import app.error.ProtocolException;

import app.events3.EventOptions;

import field.AnswerGroupModel;

import app.form3.FormAttributes;

import app.form4.ChoiceOption;

import app.form4.LabelSpec;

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
 * Because of that, every saved answer is routed back through processAnswer.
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
   public PreparedReply[] getVisibleItems() {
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
   
   
   @Override
   public String getItemTitle(int answerIndex) {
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
   public PreparedAnswer[][] filterAnswers(Enumeration tAnswers) {
      // splitAnswers yields three groups. Only the middle one is prepared, checked and replaced,
      // while groups 0 and 2 are returned unchanged.
      PreparedAnswer[][] tResults = groupAnswersEnum(tAnswers);
      PreparedAnswer[] registered = tResults[1];
      prepareAnswers(registered);
      for (int i = 0; i < registered.length; i++) {
         PreparedAnswer a = registered[i];
         // A non-null result is the reason the answer fails. It is reported as protocol error 283,
         // but the loop goes on and the answer is still relinked below.
         String t = FieldFormatter.formatValueForType(isKnownKey, a, replacementMap);
         if (t !=  null) {
            ProtocolException pe = new ProtocolException((short) 283, 
               "The answer with answerId=" + (int) a.getAnswerId() + ", clientKey=" + a.getClientKey() +
                  " does not define a valid item. " + t, (byte) 2);
            errorHandler.handleException(pe);
         }
      }
      relinkAnswers(registered);      
      
      // The middle slot of the result holds only this selection, not the full registered group.
      PreparedAnswer[] violating = selectValidAnswers(registered);
      relinkAnswers(violating);      
      
      PreparedAnswer[][] results = new PreparedAnswer[][]{tResults[0], violating, tResults[2]};
      return results;
   }   

   
   /** 
    * Applies the reply to its answer. Replies of the types 18, 20 and 21 that are not numbers
    * are validated first; an invalid item is reported and not applied.
    * @param lastAnswer the reply, may be <CODE>null</CODE>
    */
   @Override
   public void processAnswer(PreparedReply lastAnswer) {
      if (lastAnswer != null) {
         String keyofAnswer = lastAnswer.getKey();
         PreparedAnswer answer = answerLookup.findByKey(keyofAnswer);
         if (answer != null) {
            byte flags = answer.getExtFlags();
            // A marker-type answer under enabled autosave is logged when its filled state flips:
            // no reply to non-blank text, or reply to blank text. This runs before the type
            // switch, so it happens even for type 37 and for rejected numbers.
            if (FieldFormatter.isMarkerType(flags) == true && autoSave.isEnabled() == true
                  && ((answer.hasReply() == false && StringUtil.isBlank(lastAnswer.getReplyText()) == false) ||
                  (answer.hasReply() == true && StringUtil.isBlank(lastAnswer.getReplyText()) == true))) {
               ErrorLog.add(keyofAnswer);
            }
            switch (flags) {
               // Type 37 is handed to processSpecialAnswer and never reaches applyReply.
               case 37: {
                  processSpecialAnswer(lastAnswer, answer);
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
                     String t = AnswerValidator.validateAnswerDefinition(isKnownKey, flags, answer.getAnswerText(), lastAnswer.getReplyText(), null, false, 
                        false, true);
                     if (t !=  null) {
                        ProtocolException pe = new ProtocolException((short) 283, 
                           "The answer with answerId=" + (int) answer.getAnswerId() + ", clientKey=" + answer.getClientKey() +
                              " does not define a valid item. " + t, (byte) 2);
                        errorHandler.handleException(pe);
                     }
                     // A reply that is not an int is never applied, even when validation returns
                     // null and nothing is reported.
                     return;
                  }
                  break;
               }
            }
            applyAnswerState(answer, lastAnswer);
         }
      }
   }


   @Override
   public void finish() {
      setAllFlags(true, false);
   }


   @Override
   public boolean isItemLocked(int answerId) {
      PreparedAnswer a = answerLookup.getSecondaryAt(answerId);
      return FormAttributes.lookupNotNoFlag(a, replacementMap);
   }   
   
   
   @Override
   public PreparedAnswer getActiveAnswer() {
      return getCurrentAnswer();
   }


   @Override
   public void storeAnswer(PreparedAnswer answer, PreparedReply actualValue) {
      applyAnswerState(answer, actualValue);
   }


   @Override
   public void unregisterRadioAnswer(short s, String string) throws Exception {      
      super.unregisterRadioAnswer(s, string);
      removeAnswer(s, string);
   }


   /**
    * @return labels for user choice fields
    */
   @Override
   public String[] getOptions(int answerId) {
      PreparedAnswer a = answerLookup.getSecondaryAt(answerId);
      return FormAttributes.splitTextParts(a, getItemLength(answerId), replacementMap);
   }


   @Override
   public boolean isItemRequired(int answerId) {
      PreparedAnswer a = answerLookup.getSecondaryAt(answerId);
      return FormAttributes.lookupYesNoFlag(a, replacementMap);
   }
   
   @Override
   public int[] getOptionIds(int answerId) {
      PreparedAnswer a = answerLookup.getSecondaryAt(answerId);
      return FormAttributes.parseIntList(a, replacementMap, getItemLength(answerId));
   }



   /**
    * @return the weight, 5 if it lies outside 1 to 10
    */
   @Override
   public int getWeight(int answerId) {
      PreparedAnswer a = answerLookup.getSecondaryAt(answerId);
      // A missing value defaults to 5. A result outside 1 to 10, such as 0 or 12, also becomes 5,
      // while 7 stays 7.
      int n = FormAttributes.lookupInt(1, a, replacementMap, 5);
      return  (n >= 1 &&  n <= 10) ? n : 5;
   }


   @Override
   public LabelSpec createItemSettings(int answerId) {
      // Settings exist only for type 19. Screen size and silent mode are read anew on each call.
      if (getItemType(answerId) != 19) {
         return null;
      }
      LabelSpec o = new LabelSpec(
            getItemLabel(answerId), platform.getInstance().getSettings().isSilent(),
            AppConfig.getScreen().getWidth(), AppConfig.getScreen().getHeight());
      return o;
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


   @Override
   public boolean isActive() {
      return isTimeLimited();
   }


   @Override
   protected void onItemsLoaded(AnswerRecord[] contents) {
      addAnswers(contents);
   }
   
   
   @Override
   public boolean isEnabledForType(byte pageFieldType) {
      PreparedAnswer tAnswer = answerAt(firstKeyIndex, pageFieldType);
      // With no answer at firstKeyIndex for this type the type counts as enabled. Otherwise it is
      // enabled only once that answer has a reply.
      return tAnswer != null ? tAnswer.hasReply() : true;
   }
   
   @Override
   public int getItemLength(int answerId) {
      PreparedAnswer a = answerLookup.getSecondaryAt(answerId);
      return FormAttributes.resolvePositiveInt(a, replacementMap);
   }
   
   
   @Override
   public byte getItemFlags(int answerId) {
      PreparedAnswer a = answerLookup.getSecondaryAt(answerId);
      return FormAttributes.resolveClampedByte(a, replacementMap);
   }


   @Override
   protected void onAnswerSaved(PreparedAnswer lastAnswer,
         boolean isInvalidRegistration) {
      super.onAnswerSaved(lastAnswer, isInvalidRegistration);
      // Always true here, so base handling runs first and then processAnswer for every save. For
      // link-code quizzes an invalid registration additionally moves the selection to the first
      // available item.
      if (isSubmitting() == true) {
         processAnswer(lastAnswer);         
         if (isInvalidRegistration == true && ByteCodeSets.isLinkCode(isKnownKey)) {
            selectFirstAvailable();
         }
      }
   }


   @Override
   protected PreparedReply createItem(AnswerRecord answer) {
      return createReply(answer);
   }
   
   
   @Override
   public LabelSpec[] getSubItemSettings(int answerId) {
      // Only type 22 has sub-items. There is one LabelSpec per choice option in order, sharing
      // silent mode and a screen size read once. No options give an empty array.
      if (getItemType(answerId) != 22) {
         return null;
      }
      ChoiceOption[] o = answerLookup.getParams(answerId);
      LabelSpec[] items = new LabelSpec[o.length];
      boolean silent = platform.getInstance().getSettings().isSilent();
      int w = AppConfig.getScreen().getWidth();
      int h = AppConfig.getScreen().getHeight();
      for (int i = 0; i < o.length; i++) {
         items[i] = new LabelSpec(o[i].getLabel(), silent, w, h);
      }
      return items;
   }


   @Override
   public boolean isAllowed() {
      return true;
   }


   @Override
   public void onStop() {
   }


   @Override
   protected void onStart() { 
   }


   @Override
   public boolean isSupported() { 
      return true;
   }

   
   @Override
   public boolean isReadOnly() { 
      return false;
   }


   @Override
   public boolean isTimed() { 
      return false;
   }


   /**
    * Returning true makes onAnswerSaved forward every save to processAnswer.
    */
   @Override
   public boolean isSubmitting() { 
      return true;
   }
}
