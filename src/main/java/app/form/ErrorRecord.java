/*
 * Holds the details of one reported error and renders them as a single tagged line; every field
 * starts at a zero, empty-string or sixteen-slot default, and no method here changes any of them.
 */
package app.form;

public class ErrorRecord {
	protected long time;

	protected short code = 0;
	protected String message = "", className = "";
	/**
	 * Each trace has sixteen slots that start as null; toString prints an unset slot as "null".
	 */
	protected String[] infoTrace = new String[16], errorTrace = new String[16];
	protected int sourceLine = 0, errorCount = 0;
	protected byte severity = 0;
	protected int moduleUid = 0;
	protected long moduleId = 0;
	protected long docId = 0;

	public long getDocId() {
		return this.docId;
	}

	public String getClassName() {
		return className;
	}

	public short getCode() {
		return this.code;
	}

	public String getMessage() {
		return message;
	}

	public long getTime() {
		return this.time;
	}

	/**
	 * Returns the array itself, so changes a caller makes to its slots are seen by this record and
	 * by toString.
	 */
	public String[] getInfoTrace() {
		return this.infoTrace;
	}

	public int getSourceLine() {
		return this.sourceLine;
	}

	public long getModuleId() {
		return moduleId;
	}

	public int getModuleUid() {
		return this.moduleUid;
	}

	public byte getSeverity() {
		return severity;
	}

	public String[] getErrorTrace() {
		return errorTrace;
	}

	public int getErrorCount() {
		return errorCount;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();

		sb.append("errorRecord=[");

		// Each field is written as a space, a four- or five-letter tag, '=' and the value,
		// followed by a semicolon.
		sb.append(' ').append("TIME").append('=').append(this.time);
		sb.append(';');
		sb.append(' ').append("CODE").append('=').append(this.code);
		sb.append(';');
		sb.append(' ').append("EMSG").append('=').append(this.message);
		sb.append(';');

		sb.append(' ').append("ECLS").append('=').append(this.className);
		sb.append(';');

		sb.append(' ').append("SEVE").append('=').append(this.severity);
		sb.append(';');
		sb.append(' ').append("MUID").append('=').append(this.moduleUid);
		sb.append(';');
		sb.append(' ').append("MDID").append('=').append(this.moduleId);
		sb.append(';');

		sb.append(' ').append("DOCID").append('=').append(this.docId);
		sb.append(';');

		sb.append(' ').append("ETRC").append('=');

		sb.append('{');
		// Writing slot 0 before the loop puts a semicolon only between entries, so sixteen slots
		// print with fifteen separators inside the braces.
		sb.append(this.errorTrace[0]);
		for (int i = 1; i < this.errorTrace.length; i++) {
			sb.append(';');
			sb.append(this.errorTrace[i]);
		}
		sb.append('}');
		sb.append(';');

		sb.append(' ').append("ITRC").append('=');

		sb.append('{');
		sb.append(this.infoTrace[0]);
		for (int i = 1; i < this.infoTrace.length; i++) {
			sb.append(';');
			sb.append(this.infoTrace[i]);
		}
		sb.append('}');
		sb.append(';');

		sb.append(']');

		return sb.toString();
	}
}
