/*
 * A runtime exception that carries a short error code and a severity byte, plus an optional retry
 * count, delay and timeout. Each shorter constructor fills in defaults and chains down to the
 * seven-argument one: severity defaults to 3, and retry count, delay and timeout default to null.
 * Non-string details become the message by string concatenation.
 */
package app.error;

public class ProtocolException extends RuntimeException {

    protected final short errorCode;

    /**
     * Kept here instead of being passed to the superclass; getCause returns this field.
     */
    protected Throwable cause;
    protected byte severity;
    
    /**
     * Boxed so that an unset value stays null; the getters below report null as zero.
     */
    protected Integer retryCount;
    protected Long delayMillis;
    protected Long timeoutMillis;
    
	public ProtocolException(final short code, final String detail, final Throwable cause, final byte severity, final Integer retryCount, final Long nextDelay, final Long timeoutMSecs) {
		super(detail);
		errorCode = code;
		this.cause = cause;
		this.severity = severity;
		
		this.retryCount = retryCount;
		
		delayMillis = nextDelay;
		timeoutMillis = timeoutMSecs;
		
	}  

	public long getTimeoutMillis() {
		return timeoutMillis == null ? 0L : timeoutMillis.longValue();
	}
	
	public short getErrorCode() {
		return errorCode;
	}
	
	public long getDelayMillis() {
		return delayMillis == null ? 0L : delayMillis.longValue();
	}
	
	@Override
	public Throwable getCause() {
		return cause;
	}

	public int getRetryCount() {
		return retryCount == null ? 0 : retryCount.intValue();
	}

	public byte getSeverity() {
		return severity;
	}

	@Override
	public final String toString() {
		// Appends the code in brackets to the message, so a message of "no network" with code 74
		// prints as "no network(74)".
		return getMessage() + "(" + errorCode + ")";
	}
	
	public ProtocolException(final short code, final Object detail, final Throwable cause, final byte severity, final Integer retryCount) {
		// Concatenation turns a null Object into the text "null" and a long such as 42 into "42".
		this(code, "" + detail, cause, severity, retryCount, null, null);
	}
	
	public ProtocolException(final short code, final long detail, final Throwable cause, final byte severity, final Integer retryCount) {
		this(code, "" + detail, cause, severity, retryCount, null, null);
	}
	
	public ProtocolException(final short code, final Object detail, final Throwable cause, final byte severity) {
		this(code, detail, cause, severity, null);
	}

	public ProtocolException(final short code, final boolean detail, final Throwable cause, final byte severity) {
		this(code, "" + detail, cause, severity);
	}

	public ProtocolException(final short code, final long detail, final Throwable cause, final byte severity) {
		this(code, detail, cause, severity, null);
	}


	public ProtocolException(final short code, final Object detail, final Throwable cause) {
		// Severity 3 is the default whenever no severity is given.
		this(code, detail, cause, (byte) 3);
	}
	
	public ProtocolException(final short code, final long detail, final Throwable cause) {
		this(code, detail, cause, (byte) 3);
	}
	
	
	public ProtocolException(final short code, final String detail, final byte severity, final Integer retryCount) {
		this(code, detail, null, severity, retryCount);
	}
	
	public ProtocolException(final short code, final Object detail, final byte severity, final Integer retryCount) {
		this(code, detail, null, severity, retryCount);
	}

	/**
	 * ZentaRixController uses this with severity 1 for its QoS and network errors.
	 */
	public ProtocolException(final short code, final String detail, final byte severity) {
		// A String detail resolves to the Object overload here and passes through concatenation
		// unchanged, except that null becomes "null".
		this(code, detail, null, severity);
	}
	
	public ProtocolException(final short code, final long detail, final byte severity) {
		this(code, detail, null, severity);
	}
	
	public ProtocolException(final short code, final String detail) {
		this(code, detail, null, (byte) 3);
	}
	
	public ProtocolException(final short code, final Object detail) {
		this(code, detail, null, (byte) 3);
	}
	
	public ProtocolException(final short code, final long detail) {
		this(code, detail, null, (byte) 3);
	}
	
}
