package app.barcode;

import app.bus.EventBus;
import app.data.DataAccessManager;
import app.events3.EventOptions;
import app.form4.AnswerRecord;
import app.manager.ManagerFactory;
import app.model2.Border;
import app.model2.Canvas2;
import app.model2.Color2;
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
	 * Only passes its arguments to the session base class, which supplies the answers,
	 * the question type, the device's options and the other fields used here.
	 */
	public BarcodeField(final int typeCode, final boolean optional, final ManagerFactory mf, final EventOptions options, final AnswerOptions info, final Question questionFlow, final DataAccessManager dm, final EventBus eventDispatcher) {
		super(typeCode, optional, mf, options, info, questionFlow, dm, eventDispatcher);
	}

	public String getLabelText() {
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
		return environment.getResourceProvider().strip("barcode");
	}


	public boolean isTextVisible() {
		
		// && binds tighter than ||, so an unavailable scanner alone makes this true, whatever the
		// answer or input state.
		return !isScannerAvailable() || hasAnswer(0) && requestFlag;
	}

	public boolean isReady() {
		return getAnswerCount() > 0 && (hasAnswer(0) && isScannerAvailable());
	}

	/**
	 * The camera scanner reads the type: the device lists the scan types (22-25) only with a camera.
	 * None reads an RFID code (21): its field takes the code typed, or from a reader that types it.
	 */
	private boolean isScannerAvailable() {
		return isKnownKey != 21 && eventOptions.accepts(isKnownKey);
	}

	public byte[] getBitmapData() {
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

	/** 21 RFID, 22 1D, 23 Datamatrix, 24 QR code, 25 any code. */
	public byte getBarcodeType() {
		return isKnownKey;
	}

	public String getHeaderText() {
		return getScreenText();
	}

	public String getCaption() {
		return getLabelText();
	}

	public String getHelp() {
		return getHint();
	}

	/** The code read or typed so far. */
	public String getInputText() {
		return getAnswerTextConcat();
	}

	public byte[] getIconBytes() {
		return getBitmapData();
	}

	public String getClientKey() {
		return getIdentifier();
	}

	public byte getEventKind() {
		return getEventType();
	}

	public int getClickId() {
		return getForwardTarget();
	}

	public boolean isSendDirect() {
		return isAutoForward();
	}

	/** The capture view's field shows as the scan screen's text does. */
	public boolean isFieldVisible() {
		return isTextVisible();
	}

	public boolean isActionVisible() {
		return isEditable() && isScannerAvailable();
	}

	/** The device has a camera to scan with. */
	public boolean isCameraEnabled() {
		return eventOptions.hasCamera();
	}

	/** The scanner hands the code's picture on when the answer's setting 1 is "Y". */
	public boolean isImageCaptured() {
		return Boolean.TRUE.equals(getAttribute(1));
	}

	public boolean isChecked() {
		return hasAnswer(0);
	}

	public boolean isDefault() {
		return !isModified();
	}

	public boolean isHighlighted() {
		return isSelected();
	}

	public boolean isOpen() {
		return isStarted();
	}

	public byte getKindCode() {
		return isKnownKey;
	}

	public byte getStyleIndex() {
		return getAnswerKindAt(0);
	}

	public Color2 getTitleFont() {
		return getLabelColor(0);
	}

	public Color2 getInputFont() {
		return getColor(0);
	}

	public byte getInputGravity() {
		return getAlign();
	}

	public Canvas2 getFieldStyle() {
		return getStyle();
	}

	public Canvas2 getFieldBackground() {
		return getStyle();
	}

	public Border getBorder() {
		return getMargins();
	}

	public Border getOuterBorder() {
		return getMargins();
	}
}
