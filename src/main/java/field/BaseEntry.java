/*
 * Exposes the first secondary answer (index 0) of a screen through base-class accessors. It builds
 * display names by concatenating all secondary entries through replacementMap. Two checks, isValid
 * and isValidated, combine requestFlag with the kind encoded in the answer's extended flags.
 * Answer state updates are forwarded to applyReplyChange.
 */
package field;

import app.bus.EventBus;

import app.codes.ByteCodeRules;
import app.data.DataAccessManager;
import app.events3.EventOptions;
import app.form4.AnswerRecord;
import app.logging.Serializer;
import app.manager.ManagerFactory;
import app.model2.Border;
import app.model2.Color2;
import app.synevel.Question;
import app.reply.AnswerOptions;
import app.reply.PreparedAnswer;
import app.reply.PreparedReply;
import app.state.ScreenBase;
import app.util.DataUtils;
import app.util.StringUtil;

public abstract class BaseEntry extends ScreenBase {

	public BaseEntry(int index, boolean multiScreen, ManagerFactory environment,
                     EventOptions eventOptions, AnswerOptions answerOptions,
                     Question question, DataAccessManager dataAccess, EventBus eventBus) {
		super(index, multiScreen, environment, eventOptions, answerOptions, question, dataAccess, eventBus);		
	}

	/**
	 * True only when a first secondary answer exists, requestFlag is off and its extended flags
	 * are the lower kind according to ByteCodeRules. A missing answer yields false.
	 */
	public boolean isValid(){
		PreparedAnswer f = answerLookup.getSecondaryAt(0);
		if(f != null){
			byte t2 = f.getExtFlags();
			
			if(!requestFlag && ByteCodeRules.isLowerKind(t2)){
				return true;
			}			
		}
		return false;
	}
	
	public boolean hasFirstEntry(){
		return isAnswerVisible(0);
	}
	
	/**
	 * Because getFullName rebuilds the name from every secondary entry, any change to those
	 * entries or to replacementMap changes this result.
	 */
	protected boolean isNotMatching(AnswerRecord vec) {
		return !StringUtil.equalsNullSafe(vec.getReplyText(), getFullName());
	}

	/**
	 * Concatenates each secondary entry's label after mapping it through replacementMap. Labels
	 * that map to null add nothing, and with no entries the result is an empty string.
	 */
	public String getTranslatedName(){
		StringBuffer buf = new StringBuffer();
		PreparedAnswer[] locations = answerLookup.getSecondaryEntries();
		for(int i = 0; i< locations.length; i++){
			PreparedAnswer label = locations[i];
			String s = label.getLabel();

			String value = StringUtil.replaceWithMap(replacementMap, s);
			if(value != null){
				buf.append(value);
			} else {
				value =  StringUtil.replaceWithMap(replacementMap, label.getLabel());
				if(value != null){
					buf.append(value);
				}				
			}
		}
		return buf.toString();
	}
	
	public byte[] getRawBytes(){
		return getAnswerBytesAt(0);
	}
	
	/**
	 * Returns -1 when there is no first secondary answer.
	 */
	public short getKey(){
		PreparedReply f = answerLookup.getSecondaryAt(0);
		if(f != null){
			return f.getAnswerId();
		}
		return -1;
	}
	
	public Border getFirstTarget() {
		return getAnswerPadding(0);
	}
	
	public String getKeyName(){
		PreparedAnswer f = answerLookup.getSecondaryAt(0);
		if(f != null){
			return f.getClientKey();
		}		
		return null;
	}
	
	public byte getFirstFlag() {
		return getAnswerFlagAt(0);
	}
	
	/**
	 * Unlike getFullName, this returns the unmapped reply text of the first secondary entry only,
	 * and null when there are no entries.
	 */
	public String getName(){
		PreparedAnswer[] location = answerLookup.getSecondaryEntries();
		if(location.length > 0){
			return location[0].getReplyText();
		}
		return null;
	}
	
	public Border getState(){
		return getAnswerHorDims(0);
	}
	
	public Color2 getFirstNode(){
		return getColor(0);
	}
	
	/**
	 * A missing answer and any exception thrown while decoding the payload both produce null, so a
	 * caller cannot tell them apart.
	 */
	public Object getValue2(){
		PreparedReply f = answerLookup.getSecondaryAt(0);
		if(f == null){
			return null;
		}
		try {
			return Serializer.decodeValue(f.getPayload(), null, null, null);
		} catch(Exception e){
			return null;
		}	
	}
	
	public String getFirstText(){
		return getAnswerFormat(0);
	}
	
	public byte getFirstType(){
		return getAnswerTypeAt(0);
	}
	
	/**
	 * Both branches require requestFlag to be off, and a missing first answer gives false.
	 */
	public boolean isValidated(){
		PreparedAnswer f = answerLookup.getSecondaryAt(0);
		if(f != null){
			byte t2 = f.getExtFlags();
			
			// In this case the test rests on the raw bytes of answer 0: they must be empty, and
			// either the flags must be the upper kind or the question text must be blank.
			// Otherwise the test needs upper-kind flags and a blank full name.
			if(isKnownKey == 10){
				return !requestFlag && ((ByteCodeRules.isUpperKind(t2) && DataUtils.isEmptyBytes(getRawBytes())) || (StringUtil.isBlank(question.getText()) && DataUtils.isEmptyBytes(getRawBytes())));
			}
			
			return !requestFlag && ByteCodeRules.isUpperKind(t2) && StringUtil.isBlank(getFullName());
		}
		return false;
		
	}
	
	public Color2 getFirstItem(){
		return getDescriptionColor(0);
	}
	
	public Color2 getFirstChild(){
		return getLabelColor(0);
	}
	
	/**
	 * Never returns null; with no secondary entries the result is an empty string.
	 */
	public String getFullName(){
		StringBuffer buf = new StringBuffer();
		PreparedAnswer[] locations = answerLookup.getSecondaryEntries();
		for(int i = 0; i < locations.length; i++){
			PreparedAnswer label = locations[i];
			String s = label.getReplyText();
			// Reply text is mapped through replacementMap, falling back to answer text; an entry
			// where both map to null adds nothing.
			String value = StringUtil.replaceWithMap(
					replacementMap, s);
			if (value != null) {
				buf.append(value);
			} else {
				value =  StringUtil.replaceWithMap(
						replacementMap, label.getAnswerText());
				if(value != null){
					buf.append(value);
				}				
			}
		}
		return buf.toString();
	}
	
	public boolean isEnabled() {
		return isAnswerEnabled(0);
	}
	
	/**
	 * Left empty, so names passed in are discarded; names here come from the secondary entries
	 * instead.
	 */
	@Override
	public void setAnswerNames(String[] answers) {
	}
	

	/**
	 * Each answer state update is passed to applyReplyChange, with the answer itself serving as
	 * the reply; the boolean flag is unused.
	 */
	@Override
    protected void updateAnswerState(PreparedAnswer l, boolean name) {
		applyReplyChange(l);		
    }

	@Override
	public void setChangedFlag(boolean b) {
		
	}
	
	
	@Override
	public void onLayoutChanged(int c) {

	}		
}
