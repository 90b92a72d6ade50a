package app.barcode;

import app.bus.EventBus;
import app.data.DataAccessManager;
import app.events3.EventOptions;
import app.form4.AnswerRecord;
import app.manager.ManagerFactory;
import app.synevel.Question;
import app.quiz.model.QuizOption;
import app.reply.AnswerOptions;
import app.reply.PreparedAnswer;
import app.session3.AbstractSession;
import app.util.StringUtil;

/**
 * This entity represents a question that has a barcode answer, either RFID, 1D, 2D
 * or a generic barcode answer.
 */

public class BarcodeField extends AbstractSession implements QuizOption {
	
	/**
	 * Only passes its arguments to the session base class, which supplies answerSource, scanner,
	 * handler, typeCode and the other fields used here.
	 */
	public BarcodeField(final int typeCode, final boolean optional, final ManagerFactory mf, final EventOptions options, final AnswerOptions info, final Question questionFlow, final DataAccessManager dm, final EventBus eventDispatcher) {
		super(typeCode, optional, mf, options, info, questionFlow, dm, eventDispatcher);
	}

	@Override
	public String getDisplayName() {
		// A non-blank text in the first prepared answer takes priority over the type label below,
		// after the replacement map is applied to it.
		final PreparedAnswer[] all = answerLookup.getSortedEntries();
		if(all.length > 0) {
			final String data = all[0].getAnswerText();
			if(!StringUtil.isBlank(data)) {
				return StringUtil.replaceWithMap(replacementMap, data);
			}
		}
		// type codes: 21 RFID, 22 1D, 23 2D Datamatrix, 24 2D QR code
		switch(isKnownKey) {
		case 21:
			return "RFID Code";
		case 22:
			return "1D Barcode";
		case 23:
			return "2D Datamatrix";
		case 24:
			return "2D QRCode";
		}
		// Any type code outside 21 to 24 falls back to the translated "barcode" resource text.
		return environment.getResourceProvider().translate("barcode");
	}


	@Override
	public boolean isFirstActive() {
		
		// && binds tighter than ||, so an unavailable scanner alone makes this true, whatever the
		// answer or handler state.
		return !scanner.isAvailable() || hasAnswer(0) && handler.isEnabled();
	}

	@Override
	public boolean isReady() {
		return getAnswerCount() > 0 && (hasAnswer(0) && scanner.isAvailable());
	}

	@Override
	public byte[] getAnswerBytes() {
		// Returns null, not an empty array, when there are no answers.
		return getAnswerCount() > 0 ? getAnswerBytesAt(0) : null;
	}

	@Override
	public Object getSelectedItem() {
		return getAnswerTextConcat();
	}
	
	@Override
	public boolean isReplyLoaded(final AnswerRecord ar, PreparedAnswer pa) {
		return isNotMatching(ar);
	}
}
