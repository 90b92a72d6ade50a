package app.session;

import app.model2.Border;
import app.model2.Color2;

import app.util.DataUtils;

import app.util.StringUtil;

import app.synevel.AnswerRecord;
import app.synevel.Question;

import app.reply.AnswerOptions;

import app.reply.PreparedAnswer;

import app.reply.PreparedReply;

import app.quiz.model.QuizItemInfo;

import app.form3.FormAttributes;

import formatter.FieldFormatter;

import app.manager.ManagerFactory;

import app.events3.EventOptions;

import app.data.DataAccessManager;

import field.AnswerGroupModel;

import app.bus.EventBus;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Answer group built around a value answer of type 73 and an optional request answer of type 74;
 * empty input and grouping are always allowed.
 */
public class ConnectionController extends AnswerGroupModel implements QuizItemInfo {

	public ConnectionController(int groupId, boolean isMultiLine, ManagerFactory fields,
                                EventOptions styleBuilder, AnswerOptions qdManager,
                                Question model, DataAccessManager dataManager,
                                EventBus eventManager) {
		super(groupId, isMultiLine, fields, styleBuilder, qdManager, model, dataManager,
				eventManager);
	}

	@Override
	public PreparedReply[] getReplyArray() {
		Vector<PreparedReply> replies = new Vector<>();
		for (PreparedAnswer ans : answerLookup.getAllEntries()) {
			byte ansType = ans.getExtFlags();
			// Boolean and slider answers are always sent; other answers are sent only once they
			// are changed or touched.
			if (FieldFormatter.isBooleanType(ansType) || FieldFormatter.isSliderType(ansType)
					|| ans.isChanged() || ans.isTouched()) {
				replies.add(ans);
			}
		}
		return PreparedReply.toArray(replies);
	}

	@Override
	public String getValueKey() {
		// Requires a type 73 answer; getValueId, getValueText and getValueData rely on the same
		// precondition.
		PreparedAnswer a = answerLookup.findByKind((byte) 73);
		return a.getClientKey();
	}

	@Override
	public PreparedAnswer[][] getGroupAnswers(Enumeration ans) {
		// Pending changes first reset all flags through resetState, then the rows are built.
		if (changeBuilder.hasChanges()) {
			resetState();
		}
		return groupAnswersEnum(ans);
	}

	@Override
	public void applyReplyChange(PreparedReply r) {
		// an empty reply during a back or ok event clears the value answer (type 73)
		if (r != null && (stateTracker.isBackEvent() || stateTracker.isOkEvent())
				&& StringUtil.isBlank(r.getReplyText())
				&& DataUtils.isEmptyBytes(r.getPayload())) {
			// If no answer matches, the empty reply has no effect.
			PreparedAnswer a = answerLookup.findByIdAndKey(r.getAnswerId(), r.getClientKey());
			if (a != null) {
				// Other answer types keep their text and data, and the reply is not applied to
				// them either.
				if (a.getExtFlags() == 73) {
					a.setText(null);
					a.setData(null);
				}
			}
		} else {
			processReply(r);
		}
	}

	@Override
	public void resetState() {
		setAllFlags(true, true);
	}

	@Override
	public Border getBorder() {
		return FormAttributes.buildInsetsFromDefaults(
				answerLookup.findByKind((byte) 73),
				styleBuilder);
	}

	@Override
	public byte[] getReplyBytes() {
		return getRawReplyBytes();
	}

	@Override
	public boolean hasRequest() {
		// Only the presence of a type 74 answer is checked.
		return answerLookup.findByKind((byte) 74) != null;
	}

	@Override
	public byte[] getValueData() {
		return answerLookup.findByKind((byte) 73).getPayload();
	}

	@Override
	public int getFontSize() {
		return fontSource.getFont().getSize();
	}

	@Override
	public short getRequestId() {
		PreparedReply req = answerLookup.findByKind((byte) 74);
		// -1 marks a group without a request answer.
		return req != null ? req.getAnswerId() : -1;
	}

	@Override
	public Color2 getColors() {
		return new Color2(styleBuilder.getForegroundColor(), styleBuilder.getBackgroundColor(),
				fontSource.getFont().getColor());
	}

	@Override
	public boolean isValueCompact() {
		PreparedAnswer a = answerLookup.findByKind((byte) 73);
		// A missing value answer counts as not compact.
		return a == null ? false : a.isCompact();
	}

	@Override
	public int getBorderColor() {
		return styleBuilder.getLineColor();
	}

	@Override
	public String getRequestKey() {
		PreparedAnswer a = answerLookup.findByKind((byte) 74);
		// null when no request answer exists, matching getRequestId returning -1.
		return a != null ? a.getClientKey() : null;
	}

	@Override
	public short getValueId() {
		PreparedAnswer a = answerLookup.findByKind((byte) 73);
		return a.getAnswerId();
	}

	@Override
	public int getFontHeight() {
		return screenData.getFontSource().getFont().getHeight();
	}

	@Override
	public int getAlignment() {
		return styleBuilder.getTextAlignment();
	}

	@Override
	public boolean supportsGrouping() {
		return true;
	}

	@Override
	protected void onHide() {
	}

	@Override
	protected PreparedReply createAnswerReply(AnswerRecord a) {
		return createReply(a);
	}

	@Override
	protected void loadAnswerDefs(AnswerRecord[] answerDefs) {
		addAnswers(answerDefs);
	}

	@Override
	public boolean hasHeader() {
		return false;
	}

	@Override
	public void onShow() {
	}

	@Override
	public boolean isSortable() {
		return false;
	}

	@Override
	public PreparedAnswer getCurrentAnswer() {
		return super.getCurrentAnswer();
	}

	@Override
	public void applyAnswerReply(PreparedAnswer ans, PreparedReply reply) {
		applyAnswerState(ans, reply);
	}

	@Override
	public boolean allowsEmpty() {
		return true;
	}

	@Override
	public String getAnswerText(int answerId) {
		return findAnswerText(answerId);
	}

	@Override
	public boolean isReadOnly() {
		return false;
	}

	@Override
	public String getValueText() {
		PreparedAnswer a = answerLookup.findByKind((byte) 73);
		return a.getReplyText();
	}

	@Override
	public boolean isScrollable() {
		return false;
	}

	@Override
	public void removeAnswer2(short answerId, String disableLocator)
			throws Exception {
		removeAnswer(answerId, disableLocator);
	}

}
