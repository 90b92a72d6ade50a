/*
 * Builds an EventInfo that describes an error, either from a code, type and message given directly
 * or by walking a ProtocolException's cause chain. Each ProtocolException in the chain that has a
 * cause adds a "code:message" info line, and the innermost throwable sets the code, type and
 * message. The info lines are read back by index, with placeholder texts for missing entries.
 * Apart from the title, source and detail, the EventInfo getters return fixed values: opaque
 * default colours, zero bytes, false flags, null slices and texts, and newly built ColorScheme or
 * LookupView objects.
 */
package app.layout;

import java.util.Vector;

import app.customization.ColorScheme;
import app.customization.LookupView;
import app.error.ProtocolException;
import app.events3.StatusLevel;
import app.model2.Canvas2;
import app.model2.Color2;
import app.model2.Metrics;
import app.model2.Provider;
import app.model2.ValueSource;
import event.EventInfo;

public class ErrorInfo implements EventInfo {

	private String message;

	private String code;

	private String type;

	private String source;

	private String detail;

	private String title = "System Error";

	private Vector infos;

	public ErrorInfo(String code, String type, String msg) {

		this.code = code;
		this.type = type;
		this.message = msg;
	}

	public ErrorInfo(ProtocolException pex) {
		collectCauses(pex);
	}

	/**
	 * Recurses down getCause while the current throwable is a ProtocolException with a cause.
	 * Example: A(code 5, "outer") wrapping B(code 7, "inner") with no cause gives infos
	 * ["5:outer"], code "7" and message "inner". The returned throwable is the one that set the
	 * fields; the constructor ignores it.
	 */
	private Throwable collectCauses(Throwable ex) {

		if (ex instanceof ProtocolException) {

			ProtocolException eex = (ProtocolException) ex;
			Throwable cause = eex.getCause();

			if (cause == null) {
				// The "" + prefix turns a null exception message into the text "null", so on this
				// path getMessage never falls back to "no msg".
				this.code = "" + (int) eex.getErrorCode();
				this.message = "" + ex.getMessage();
				this.type = "" + String.valueOf(ex.getClass());
				return ex;
			}

			addInfo((int) eex.getErrorCode() + ":" + eex.getMessage());
			return collectCauses(cause);

		} else {

			// A throwable that is not a ProtocolException ends the walk, and code becomes "0"
			// because no error code is read from it.
			this.code = "0";
			this.type = "" + String.valueOf(ex.getClass());
			this.message = "" + ex.getMessage();
			return ex;
		}
	}

	/**
	 * The vector is created lazily on the first non-null addInfo, so a null vector means a count
	 * of zero.
	 */
	public final int getInfoCount() {
		return infos != null ? infos.size() : 0;
	}

	public final void addInfo(String info) {

		if (info != null) {

			if (infos == null) {
				this.infos = new Vector();
			}

			infos.addElement(info);
		}
	}

	public final String getInfo(int index) {
		// An index at or past the count, or a missing list, yields "no info" instead of an
		// exception.
		return (infos != null && infos.size() > index) ? (String) infos.elementAt(index) : "no info";
	}

	public final String getCode() {
		// The fallbacks only apply when the three-argument constructor was given a null code or
		// message.
		return (code != null) ? code : "NON000";
	}

	public final String getMessage() {
		return (message != null) ? message : "no msg";
	}

	public void setSourceDetail(String source, String detail) {

		this.source = source;
		this.detail = detail;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSource() {
		return source;
	}

	public String getDetail() {
		return detail;
	}

	@Override
	public final String getTitle() {
		return title;
	}

	@Override
	public Canvas2 getStyle() {
		// A new ColorScheme with null arguments is built on every call, in the same way as
		// getMetrics.
		return new ColorScheme(null, null, null, false);
	}

	@Override
	public byte getKind() {
		return 0;
	}

	@Override
	public Color2 getColor() {
		return Color2.OPAQUE_DEFAULT;
	}

	@Override
	public byte getDepth() {
		return 0;
	}

	@Override
	public byte getFlags() {
		return 0;
	}

	@Override
	public Color2 getBackground() {
		return Color2.OPAQUE_DEFAULT;
	}

	@Override
	public Color2 getForeground() {
		return Color2.OPAQUE_DEFAULT;
	}

	@Override
	public boolean isFlagged() {
		return false;
	}

	@Override
	public boolean isSelected() {
		return false;
	}

	@Override
	public boolean isLocked() {
		return false;
	}

	@Override
	public StatusLevel getPendingUpdate() {
		return null;
	}

	@Override
	public Provider getProvider() {
		return new LookupView(null, false);
	}

	@Override
	public Metrics getMetrics() {
		return new ColorScheme(null, null, null, false);
	}

	@Override
	public ValueSource getFont() {
		return new LookupView(null, false);
	}

	@Override
	public Slice getOkButtonSlice() {
		return null;
	}

	@Override
	public Slice getCancelButtonSlice() {
		return null;
	}

	@Override
	public Color2 getTitleBrush() {
		return Color2.OPAQUE_DEFAULT;
	}

	@Override
	public Color2 getBrush() {
		return Color2.OPAQUE_DEFAULT;
	}

	@Override
	public Color2 getTextBrush() {
		return Color2.OPAQUE_DEFAULT;
	}

	@Override
	public Color2 getListBrush() {
		return Color2.OPAQUE_DEFAULT;
	}

	/** An error carries no label or hint of its own; its texts are the code, message and details. */
	@Override
	public String getLabel() {
		return null;
	}

	@Override
	public String getHint() {
		return null;
	}

	@Override
	public Object getValue() {
		return null;
	}

	@Override
	public Object getItem(int index) {
		return null;
	}

	@Override
	public boolean isButtonTextUppercase() {
		return false;
	}

	@Override
	public byte getMode() {
		return 0;
	}

	@Override
	public byte getAlign() {
		return 0;
	}

	@Override
	public double getScale() {
		return 1.0;
	}

	@Override
	public boolean isVisible() {
		return false;
	}

	@Override
	public boolean isScrollBarEnabled() {
		// Follows isEnabled2, which always returns false here, so the scroll bar is never enabled.
		return isEnabled2();
	}

	@Override
	public boolean isEnabled2() {
		return false;
	}

}
