/*
 * Holds one error report: time, code, message, error class, two fixed 16-slot trace arrays, and
 * location and document ids. It can be filled by copying another record with copyFrom, or built
 * from an app.form.ErrorRecord through its getters. Records sort by time through compareTo, and
 * toString renders every field as a single tagged line.
 */
package app.model;

import app.index.Sortable;

public class ErrorRecord implements Sortable {

    protected short code = 0;

    protected String message = "";

    protected String errorClass = "";

    /**
     * Both traces start as 16 null slots, and copyFrom copies exactly 16. The toString loops walk
     * each array's full length, so a default record prints sixteen "null" entries per trace.
     */
    protected String[] innerTrace = new String[16];

    protected String[] errorTrace = new String[16];

    protected int depth = 0;

    protected int lineNumber = 0;
    protected byte severity = 0;
    protected int moduleId = 0;
    protected long methodId = 0;

    protected long docId = 0;

    /**
     * Has no initializer, so it starts at 0. compareTo orders records by this value alone.
     */
    protected long time;

    public ErrorRecord() {
    }

    /**
     * Copies every scalar and string field. The trace elements are copied into this record's own
     * arrays, so later element writes on the source don't show here. Both records' trace arrays
     * need at least 16 slots, or System.arraycopy throws IndexOutOfBoundsException; that can
     * happen once the form-record constructor has installed arrays of another length.
     */
    public void copyFrom(ErrorRecord record) {
        this.time = record.time;
        this.code = record.code;
        this.message = record.message;
        this.errorClass = record.errorClass;
        this.depth = record.depth;
        this.lineNumber = record.lineNumber;
        this.severity = record.severity;
        this.moduleId = record.moduleId;
        this.methodId = record.methodId;
        this.docId = record.docId;
        System.arraycopy(record.innerTrace, 0, this.innerTrace, 0, 16);
        System.arraycopy(record.errorTrace, 0, this.errorTrace, 0, 16);
    }

    public long getDocId() {
        return docId;
    }


    public String getErrorClass() {
        return errorClass;
    }

    /**
     * Orders by time, ascending: a record at 5 against one at 9 gives -1, and against 5 gives 0.
     * Null or any non-ErrorRecord also gives 0, so it ranks equal to everything.
     */
    @Override
    public int compareTo(Object o) {
        if ((o == null) || !(o instanceof ErrorRecord)) {
            return 0;
        } else {
            ErrorRecord e = (ErrorRecord) o;
            if (getTime() > e.getTime()) {
                return 1;
            } else if (getTime() < e.getTime()) {
                return -1;
            } else {
                return 0;
            }
        }
    }

    public short getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public long getTime() {
        return time;
    }


    /**
     * Returns the live array, not a copy, so caller writes change this record.
     */
    public String[] getInnerTrace() {
        return innerTrace;
    }


    public int getDepth() {
        return depth;
    }

    public long getMethodId() {
        return methodId;
    }

    public int getModuleId() {
        return moduleId;
    }

    public byte getSeverity() {
        return severity;
    }

    public String[] getErrorTrace() {
        return errorTrace;
    }


    public int getLineNumber() {
        return lineNumber;
    }

    public void setErrorClass(String errorClass) {
        this.errorClass = errorClass;
    }

    public void setCode(short code) {
        this.code = code;
    }

    public void setMessage(String message) {
        this.message = message;
    }


    public void setModuleId(int moduleId) {
        this.moduleId = moduleId;
    }

    public void setSeverity(byte severity) {
        this.severity = severity;
    }

    public void setTime(long time) {
        this.time = time;
    }

    /**
     * Produces "errorRecord=[ TIME=...; CODE=...; ...; ETRC={...}; ITRC={...};]". Depth and line
     * number are not printed.
     */
    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();

        buffer.append("errorRecord").append('=').append('[');


        buffer.append(' ').append("TIME").append('=').append(time).append(';');
        buffer.append(' ').append("CODE").append('=').append(code).append(';');
        buffer.append(' ').append("EMSG").append('=').append(message).append(';');
        buffer.append(' ').append("ECLS").append('=').append(errorClass).append(';');


        buffer.append(' ').append("SEVE").append('=').append(severity).append(';');
        buffer.append(' ').append("MUID").append('=').append(moduleId).append(';');
        buffer.append(' ').append("MDID").append('=').append(methodId).append(';');
        buffer.append(' ').append("DOCID").append('=').append(docId).append(';');

        buffer.append(' ').append("ETRC").append('=').append('{');
        // Slot 0 goes first and each later slot gets a ';' before it, giving "a;b;c" with no
        // trailing separator. A zero-length trace array would throw ArrayIndexOutOfBoundsException
        // here.
        buffer.append(errorTrace[0]);

        for (int i = 1; i < errorTrace.length; i++) {
            buffer.append(';').append(errorTrace[i]);
        }
        buffer.append('}').append(';');

        buffer.append(' ').append("ITRC").append('=').append('{');
        buffer.append(innerTrace[0]);
        for (int i = 1; i < innerTrace.length; i++) {
            buffer.append(';').append(innerTrace[i]);
        }
        buffer.append('}').append(';');
        buffer.append(']');
        return buffer.toString();
    }

    /**
     * Fills the fields from the form record's getters by this fixed mapping: depth from
     * getSourceLine, lineNumber from getErrorCount, moduleId from getModuleUid and methodId from
     * getModuleId. The two trace arrays are kept by reference and keep whatever length the source
     * gives them.
     */
    public ErrorRecord(app.form.ErrorRecord r) {
        this.time = r.getTime();
        this.code = r.getCode();
        this.message = r.getMessage();
        this.errorClass = r.getClassName();
        this.innerTrace = r.getInfoTrace();
        this.errorTrace = r.getErrorTrace();
        this.depth = r.getSourceLine();

        this.lineNumber = r.getErrorCount();
        this.severity = r.getSeverity();
        this.moduleId = r.getModuleUid();
        this.methodId = r.getModuleId();
        this.docId = r.getDocId();
    }
}
