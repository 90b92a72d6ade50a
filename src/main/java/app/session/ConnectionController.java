/*
 * Models a question group whose main answer is the one of kind 73, which keeps a file name in its
 * reply text and image bytes in its payload, plus an optional kind-74 answer whose id and key the
 * coverage getters return. Look-ups go through answerLookup.findByKind, and several getters need
 * the kind-73 answer to exist. Style values such as stroke width, colours, line colour and
 * alignment come from styleBuilder, while margins and image size derive from the kind-73 answer.
 * Replies come in through applyReplyChange and go out through getReplyArray, and most other
 * overrides delegate to AnswerGroupModel helpers.
 */
package app.session;

import android.graphics.BitmapFactory;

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
		// Boolean and slider answers are always reported; every other answer only once it is
		// changed or touched, so an untouched text answer is left out.
		Vector<PreparedReply> replies = new Vector<>();
		for (PreparedAnswer ans : answerLookup.getAllEntries()) {
			byte ansType = ans.getExtFlags();
			if (FieldFormatter.isBooleanType(ansType) || FieldFormatter.isSliderType(ansType)
					|| ans.isChanged() || ans.isTouched()) {
				replies.add(ans);
			}
		}
		return PreparedReply.toArray(replies);
	}

	public String getSignatureEntryKey() {
		// Requires a type 73 answer; getSignatureKey, getFileName and getSignatureData rely on the
		// same precondition.
		PreparedAnswer a = answerLookup.findByKind((byte) 73);
		return a.getClientKey();
	}

	@Override
	public PreparedAnswer[][] getGroupAnswers(Enumeration ans) {
		// Pending changes first run resetState, that is setAllFlags(true, true), before the
		// enumeration is grouped.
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
			PreparedAnswer a = answerLookup.findByIdAndKey(r.getAnswerId(), r.getClientKey());
			// Only a kind-73 answer is cleared; an empty reply that matches another answer, or
			// none, is dropped without reaching processReply.
			if (a != null) {
				if (a.getExtFlags() == 73) {
					a.setReplyText(null);
					a.setPayload(null);
				}
			}
		} else {
			// This branch also receives null replies, non-empty ones, and any reply outside back
			// and ok events.
			processReply(r);
		}
	}

	@Override
	public void resetState() {
		setAllFlags(true, true);
	}

	@Override
	public Border getBorder() {
		// Passes the kind-73 answer as found, even null, to FormAttributes together with
		// styleBuilder.
		return FormAttributes.buildInsetsFromDefaults(
				answerLookup.findByKind((byte) 73),
				styleBuilder);
	}

	/** The picture the pad is drawn over: the question's data. */
	public byte[] getSignatureType() {
		return question.getData();
	}

	public boolean reportsCoverage() {
		return answerLookup.findByKind((byte) 74) != null;
	}

	public byte[] getSignatureData() {
		// The payload read by getWidthPx, getHeightPx, getKeyBytes and getRawData.
		return answerLookup.findByKind((byte) 73).getPayload();
	}

	public int getStrokeWidth() {
		return styleBuilder.getSignatureStrokeWidth();
	}

	public short getCoverageKey() {
		PreparedReply req = answerLookup.findByKind((byte) 74);
		// -1 marks a group without a coverage answer.
		return req != null ? req.getAnswerId() : -1;
	}

	/** The style of the labels on the pad: the question text's. */
	public Color2 getPadColor() {
		return getForeground();
	}

	public int getStrokeColor() {
		return styleBuilder.getForegroundColor();
	}

	public int getMinPixelCount() {
		return styleBuilder.captureSignatureMinPixels();
	}

	public boolean isValueCompact() {
		PreparedAnswer a = answerLookup.findByKind((byte) 73);
		// Unlike getSignatureData, a missing kind-73 answer yields false instead of a failed call.
		return a == null ? false : a.isCompact();
	}

	public int getPadHint() {
		return styleBuilder.getLineColor();
	}

	public String getCoverageEntryKey() {
		PreparedAnswer a = answerLookup.findByKind((byte) 74);
		// null when no request answer exists, matching getCoverageKey returning -1.
		return a != null ? a.getClientKey() : null;
	}

	public short getSignatureKey() {
		PreparedAnswer a = answerLookup.findByKind((byte) 73);
		return a.getAnswerId();
	}

	public int getAlignment() {
		return styleBuilder.getTextAlignment();
	}

	public boolean supportsGrouping() {
		return true;
	}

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

	public boolean hasHeader() {
		return false;
	}

	public void onShow() {
	}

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

	public boolean allowsEmpty() {
		return true;
	}

	/** The label of the answer at a position, written on the pad. */
	public String getLabel(int index) {
		return getItemLabel(index);
	}

	public boolean isReadOnly() {
		return false;
	}

	public String getFileName() {
		PreparedAnswer a = answerLookup.findByKind((byte) 73);
		// Reply text of the kind-73 answer; applyReplyChange nulls it together with the payload on
		// an empty back or ok reply.
		return a.getReplyText();
	}

	@Override
	public boolean isScrollable() {
		return false;
	}

	@Override
	public void handleAnswerError(short answerId, String disableLocator)
			throws Exception {
		// Removes the answer by id; an exception from removeAnswer reaches the caller.
		removeAnswer(answerId, disableLocator);
	}

	/** The pad's (or the stored signature's) margins: the value answer's. */
	public Border getState() {
		return getBorder();
	}

	public boolean isEditable() {
		// Needs both requestFlag and the answer at position 0 enabled.
		return requestFlag && isAnswerEnabled(0);
	}

	public Color2 getTint() {
		return getPadColor();
	}

	public boolean isActive() {
		return stateTracker.isActive();
	}

	public boolean isStarted() {
		return isActive();
	}

	public boolean isHighlighted() {
		return isSelected();
	}

	public byte[] getKeyBytes() {
		return getSignatureData();
	}

	public byte[] getRawData() {
		return getSignatureData();
	}

	/** The stored signature's width in pixels, 0 without one. */
	public int getWidthPx() {
		return imageBounds().outWidth;
	}

	public int getHeightPx() {
		// Decodes the header again on every call, separately from getWidthPx.
		return imageBounds().outHeight;
	}

	private BitmapFactory.Options imageBounds() {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		// inJustDecodeBounds makes BitmapFactory read only the image header into outWidth and
		// outHeight without building a bitmap; with no payload both stay 0, and bytes it cannot
		// decode set them to -1.
		bounds.inJustDecodeBounds = true;
		byte[] data = getSignatureData();
		if (data != null) {
			BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
		}
		return bounds;
	}

	public int getIndex() {
		return index;
	}

	public int getMarginX() {
		// Both margins come from getState, which returns getBorder.
		return getState().getLeft();
	}

	public int getMarginY() {
		return getState().getTop();
	}

	public String getCaption() {
		return getTitle();
	}

	public String getDescriptionText() {
		return question.getText();
	}

	public String getLabelAt(int index) {
		return getLabel(index);
	}

	public String getSummary() {
		return getFileName();
	}

	public short getSortOrder() {
		return question.getPosition();
	}

	public short getSpanCount() {
		// The int count is narrowed to short, so 32768 items would read as -32768.
		return (short) getItemCount();
	}
}
