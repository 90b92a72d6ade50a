/*
 * Immutable holder of seven values set once in the constructor and read back through getters;
 * nothing is validated, so nulls pass through.
 */
package app.model5;

public class Envelope {
    private final int code;
    private final String name;
    private final int count;
    private final String label;
    private final Object payload;
    private final Object[] args;
    private final boolean flag;
    public Envelope(int code, String name, int count, String label, Object payload, Object[] args, boolean flag){
        this.code = code;
        this.name = name;
        this.count = count;
        this.label = label;
        this.payload = payload;
        // The array reference is stored as given, so the caller's later changes to its elements
        // show through getArgs.
        this.args = args;
        this.flag = flag;
    }

    public int getCount() {
        return count;
    }

    public Object getPayload() {
        return payload;
    }

    public boolean getFlag() {
        return flag;
    }

    public String getName() {
        return name;
    }

    public int getCode() {
        return code;
    }

    public Object[] getArgs() {
        return args;
    }

    public String getLabel() {
        return label;
    }
}
