/*
 * Holds a script value, either standalone or as a view at a key path inside a parent node's value,
 * and tracks recency and whether the value changed. kind decides how updates are registered with
 * the interpreter: 0 (shown as T) by index, 1 as a local variable whose index comes from its hex
 * name, and 2 as a global by name. A write to a child propagates upward: resolve has the parent
 * rewrite its own value at names, then rereads the child's value from the parent. Reads and writes
 * bump a static counter shared by all nodes, so a higher sequence means more recent use.
 */
package app.script;

import app.util.DataUtils;
import app.util.SeekableDataInput;
import app.util.StringUtil;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public class ValueNode {
    /**
     * 全局序列计数器
     */
    private static int sequenceCounter;
    /**
     * 最近一次访问或修改时的序列号
     */
    private int sequence;
    /**
     * 值是否已被修改
     */
    private boolean dirty = false;
    /**
     * ValueNode id
     */
    private short index = -1;
    /**
     * 父节点
     */
    private final ValueNode parent;
    /**
     * 在父节点值中的路径
     */
    private String[] names;

    /**
     * 值
     */
    private Object value;
    /**
     * 类型
     */
    private final byte kind;
    /**
     * L: G: 时的名称
     */
    private String name;

    /**
     * Runs on the parent during a child's resolve. It rewrites node's value at path, then resolves
     * itself, recursing to its own parent, and finally re-registers itself with the interpreter
     * according to kind.
     */
    private void applyTo(ScriptInterpreter interpreter, ValueNode node, Object newValue, boolean create, String[] path) throws Exception {
        Object updated = interpreter.setPath(node.getValue(), unwrap(newValue), create, path, 0);
        this.resolve(updated, interpreter, create);
        this.nextSequence();
        switch (this.kind) {
            case 0:
            default:
                break;
            case 1:
                // The index is parsed from the hex name once and cached, and the cast keeps only
                // the low 16 bits; for example, name "1A" gives 26.
                if (this.index == -1) {
                    this.index = (short) ((int) StringUtil.parseHexLong(this.name));
                }

                interpreter.setLocalVariableValue(this.index, this);
                break;
            case 2:
                interpreter.setGlobalVariableValue(this.name, this);
        }

    }

    public static Object unwrap(Object value) {
        if (value == null) {
            return null;
        } else {
            return value instanceof ValueNode ? ((ValueNode) value).getValue() : value;
        }
    }

    /**
     * Works like applyTo, but storeAtPath takes the path from input. When apply is false the store
     * result is dropped and this node is left unchanged. When it is applied, a kind 0 node is also
     * registered by index unless skipTemp is set.
     */
    public void saveTo(ScriptInterpreter interpreter, SeekableDataInput input, ValueNode target, Object newValue, boolean create, boolean skipTemp, boolean apply) throws Exception {
        Object updated = interpreter.storeAtPath(input, target.getValue(), unwrap(newValue), create, apply);
        if (apply) {
            this.resolve(updated, interpreter, create);
            this.nextSequence();
            switch (this.kind) {
                case 0:
                default:
                    break;
                case 1:
                    if (this.index == -1) {
                        this.index = (short) ((int) StringUtil.parseHexLong(this.name));
                    }

                    interpreter.setLocalVariableValue(this.index, this);
                    break;
                case 2:
                    interpreter.setGlobalVariableValue(this.name, this);
            }

            if (!skipTemp) {
                switch (this.kind) {
                    case 0:
                        interpreter.setVariableValue(this.index, this);
                }
            }
        }

    }

    public long getSequence() {
        return (long) this.sequence;
    }

    /**
     * Gives rough size units. A table counts 2 per entry plus 2, and strings and byte arrays count
     * 1 per 50 elements plus 1, so a 120-character string gives 3. Anything else counts 1.
     */
    public int estimateSize() {
        if (this.value instanceof Hashtable) {
            return ((Hashtable) this.value).size() * 2 + 2;
        } else if (this.value instanceof String) {
            return ((String) this.value).length() / 50 + 1;
        } else {
            return this.value instanceof byte[] ? ((byte[]) this.value).length / 50 + 1 : 1;
        }
    }

    /**
     * Reading counts as a use, so it advances the sequence.
     */
    public Object getValue() {
        this.nextSequence();
        return this.value;
    }

    public boolean isDirty() {
        return this.dirty;
    }

    public void setIndex(ScriptInterpreter interpreter, short index) {
        this.index = index;
        interpreter.setVariableValue(index, this);
    }

    /**
     * With collect, it reads a key path from input and returns a child node bound to this node and
     * that path, so writes through the child propagate back here. Otherwise it returns a detached
     * node, with any loaded table first passed through DataUtils.deepCopy.
     */
    public Object load(ScriptInterpreter interpreter, SeekableDataInput input, boolean create, boolean collect) throws Exception {
        this.nextSequence();
        if (collect) {
            Vector path = new Vector();
            Object collected = interpreter.readPathKeys(input, this.getValue(), create, path);
            return new ValueNode(this, collected, DataUtils.toStringArray(path));
        } else {
            Object loaded = interpreter.readPath(input, this.getValue(), create);
            if (loaded instanceof Hashtable) {
                loaded = DataUtils.deepCopy((Hashtable) loaded);
            }

            return new ValueNode(loaded);
        }
    }

    public void setDirty(boolean dirty) {
        this.nextSequence();
        this.dirty = dirty;
    }

    /**
     * Changes only this node; unlike resolve, it neither propagates to a parent nor registers with
     * the interpreter.
     */
    public void setValue(Object value) {
        this.value = unwrap(value);
        this.dirty = true;
        this.nextSequence();
    }

    /**
     * A child pushes newValue through its parent chain and then rereads its own value from the
     * parent's updated container. A root node just stores the unwrapped value. Both cases mark the
     * node dirty.
     */
    public void resolve(Object newValue, ScriptInterpreter interpreter, boolean create) throws Exception {
        if (this.parent != null) {
            this.parent.applyTo(interpreter, this.parent, newValue, create, this.names);
            this.value = interpreter.getPath(this.parent.getValue(), this.names, 0);
        } else {
            this.value = unwrap(newValue);
        }

        this.dirty = true;
        this.nextSequence();
    }

    public void nextSequence() {
        this.sequence = sequenceCounter++;
    }

    /**
     * Pushes the current value back through resolve, so any parent chain is rewritten without
     * supplying a new value.
     */
    public void resolveCurrent(ScriptInterpreter interpreter, boolean create) throws Exception {
        this.resolve(this.value, interpreter, create);
    }

    /**
     * For example, a child of a global named "g" prints "[T:-1 -> [G:g]]", because child nodes are
     * kind 0 with index -1.
     */
    @Override
    public String toString() {
        String text;
        switch (this.kind) {
            case 0:
                text = "[T:" + this.index;
                break;
            case 1:
                text = "[L:" + (this.name == null ? Short.toString(this.index) : this.name);
                break;
            case 2:
                text = "[G:" + this.name;
                break;
            default:
                text = "[U:" + (this.name == null ? Short.toString(this.index) : this.name);
        }

        text = text + (this.parent != null ? " -> " + this.parent.toString() + "]" : "]");
        return text;
    }

    public ValueNode(Object value, byte kind, short index) {
        this.parent = null;
        this.kind = kind;
        this.value = value;
        this.index = index;
        this.nextSequence();
    }

    /**
     * For kind 0 the name must parse as a short, otherwise NumberFormatException is thrown. Kinds
     * 1 and 2 keep the name and leave index at -1, and a kind 1 node parses its index from the
     * name later. Other kinds keep neither.
     */
    public ValueNode(Object value, byte kind, String name) {
        this.parent = null;
        this.value = value;
        this.kind = kind;
        switch (kind) {
            case 0:
                this.index = Short.parseShort(name);
                break;
            case 1:
                this.name = name;
                break;
            case 2:
                this.name = name;
        }

        this.nextSequence();
    }

    /**
     * Unwrapping means this constructor never stores another node as its value.
     */
    public ValueNode(Object value) {
        this.parent = null;
        this.kind = 0;
        this.value = unwrap(value);
        this.nextSequence();
    }

    /**
     * Makes a child view: kind 0, index -1, the value stored as given without unwrapping, and
     * names as the key path within parent.
     */
    public ValueNode(ValueNode parent, Object value, String[] names) throws IOException {
        this.parent = parent;
        this.kind = 0;
        this.value = value;
        this.index = -1;
        this.names = names;
        this.nextSequence();
    }
}
