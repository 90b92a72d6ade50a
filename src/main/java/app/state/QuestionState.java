/*
 * Holds one byte phase code for a question and answers predicates about it; setState stores any
 * byte without checks, and toString names the known codes. The state starts at 0, which toString
 * prints as None.
 */
package app.state;

public class QuestionState {

	private byte state = 0;

	public byte getState() {
		return state;
	}

	public boolean isBackEvent() {
		return state == 7;
	}

	public boolean isExternalEvent() {
		return state == 5;
	}

	public boolean isOnEnter() {
		return state == 2;
	}

	public boolean isOkEvent() {
		return state == 12;
	}

	public boolean isOkPhase() {
		// True for either code 13 or 14, the two phases toString names as leave-ok prepare and
		// persist.
		return state == 13
				|| state == 14;
	}

	public boolean isPrepared() {
		return state == 3;
	}

	public boolean isScreenValueChange() {
		return state == 4;
	}

	public boolean isScreenOrExternal() {
		// Combines isScreenValueChange and isExternalEvent: codes 4 or 5.
		return state == 4 || state == 5;
	}

	public void setState(byte state) {
		this.state = state;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("QuestionState=");
		switch (state) {
		case 0:
			sb.append("None");
			break;
		case 1:
			sb.append("Init");
			break;
		case 2:
			sb.append("MELOnEnter");
			break;
		case 3:
			sb.append("Prepared");
			break;
		case 4:
			sb.append("MELScreenValueChangeEvent");
			break;
		case 5:
			sb.append("MELExternalEvent");
			break;
		case 7:
			sb.append("BackEvent");
			break;
		case 8:
			sb.append("BackValidation");
			break;
		case 9:
			sb.append("MELOnLeaveBack");
			break;
		case 10:
			sb.append("BackTransition");
			break;
		case 11:
			sb.append("ReloadEvent");
			break;
		case 12:
			sb.append("OkEvent");
			break;
		case 13:
			sb.append("MELOnLeaveOkPrepare");
			break;
		case 14:
			sb.append("MELOnLeaveOkPersist");
			break;
		case 20:
			sb.append("ForwardValidation");
			break;
		case 21:
			sb.append("ForwardTransition");
			break;
		case 30:
			sb.append("Finalize");
			break;
		// Codes without a name, such as 6 or 15, leave just the "QuestionState=" prefix.
		default:
			break;
		}
		return sb.toString();
	}

}
