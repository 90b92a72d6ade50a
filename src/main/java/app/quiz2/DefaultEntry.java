/*
 * Adapts an answer group so that an incoming reply can overwrite the matching answer's text and,
 * while the state tracker is active, record a navigation selection. isCycleActive reports whether
 * such a selection exists, and several base hooks are left as no-ops.
 */
package app.quiz2;

import app.bus.EventBus;

import app.data.DataAccessManager;
import app.events3.EventOptions;
import app.manager.ManagerFactory;
import app.synevel.Question;
import app.reply.AnswerOptions;
import app.reply.NavigationAnswer;
import app.reply.PreparedAnswer;
import app.reply.PreparedReply;
import app.util.StringUtil;
import field.AnswerGroupModel;

public class DefaultEntry extends AnswerGroupModel {

	public DefaultEntry(int index, boolean multiScreen, ManagerFactory environment, EventOptions eventOptions, AnswerOptions answerOptions, Question question, DataAccessManager dataAccess, EventBus eventBus) {
		super(index, multiScreen, environment, eventOptions, answerOptions, question,dataAccess , eventBus);		
	}
	
	
	@Override
	public PreparedReply[] getReplyArray(){
		return selectedAnswers();
		
	}
	
	/**
	 * Apply reply
	 */
	@Override	
	public void applyReplyChange(PreparedReply reply) {
		if(reply != null){
			String key = reply.getKey();
			PreparedAnswer found = answerLookup.findByKey(key);
			String r = reply.getReplyText();	
			// Reply text is copied only when it is non-blank and not "X" in either letter case, so
			// a reply of "x" or "X" leaves the stored text unchanged.
			if(r != null && !StringUtil.isBlank(r) && !StringUtil.equalsNullSafe(reply.getReplyText().toLowerCase(), "X".toLowerCase())){
				found.setReplyText(reply.getReplyText());
			}
	
			// The selection is assigned here only while the tracker is active; with an inactive
			// tracker, any earlier selection stays in place.
			boolean result = stateTracker.isActive();
			if(result){
				selection = new NavigationAnswer(found, result);
			}
		}
	}
	
	@Override
	public PreparedAnswer getCurrentAnswer(){
		return super.getCurrentAnswer();
	}
	
	@Override
	public void applyAnswerReply(PreparedAnswer answer,  PreparedReply replyData){
		//Do nothing
	}
	
	@Override
	public void setChangedFlag(boolean b) {
		
	}

	/**
	 * True once a selection has been set, for example by applyReplyChange while the tracker was
	 * active.
	 */
	public boolean isCycleActive() {
		return selection != null;	  
  }

		
}
