package app.error;

/**
 * A failure inside a script's host function, reported with a MEL error code. Unchecked, like the
 * ProtocolException it extends.
 */
public class MelException extends ProtocolException {

	public MelException(final short code, final Object detail, final Throwable cause, final byte severity, final Integer muid) {
		super(code, detail, cause, severity, muid);
	}

	public MelException(final short code, final Object detail, final Throwable cause, final byte severity) {
		super(code, detail, cause, severity);
	}

	public MelException(final short code, final Object detail, final byte severity, final Integer muid) {
		super(code, detail, severity, muid);
	}

	public MelException(final short code, final String detail, final byte severity) {
		super(code, detail, severity);
	}

	public MelException(final short code, final Object detail, final Throwable cause) {
		super(code, detail, cause);
	}
}
