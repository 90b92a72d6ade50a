package app.synevel;

/**
 * A numbered text value of the master-data store (table MasterdataInfo), e.g. entry 1 holding the
 * sync limit and capacity the document tracker was built with.
 */
public class CodeLabel {
    protected int code;
    protected String label;

    public CodeLabel(int code, String label) {
        this.code = code;
        this.label = label;
    }

    public int getCode() {
        return code;
    }

    public String getLabel() {
        return label;
    }

    @Override
    public String toString() {
        return "codeLabel=[" + code + "=" + label + "]";
    }
}
