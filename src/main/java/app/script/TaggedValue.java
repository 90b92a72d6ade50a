/*
 * Immutable pair of an arbitrary value and a one-byte tag, both fixed at construction and exposed
 * through getters.
 */
package app.script;

/**
 * 带 Tag 的值
 */
public class TaggedValue {
    /**
     * 原始值
     */
    private final Object value;

    /**
     * 标记
     */
    private final byte tag;

    public TaggedValue(Object value, byte tag) {
        this.value = value;
        this.tag = tag;
    }

    public byte getTag() {
        return tag;
    }

    public Object getValue() {
        return value;
    }
}
