/*
 * A settings tree node: a key, an optional string value and child nodes by key, built from
 * "key=value" strings. The plain typed getters throw when the value is null; the "Or" forms return
 * the default when it is null or fails to parse. getChild never returns null, so a lookup can be
 * chained with a defaulted getter.
 */
package app.config;

import app.util.StringUtil;

import java.util.Enumeration;
import java.util.Hashtable;

public class PropertyNode {
    public PropertyNode(final String key, final String[] properties) {
        this.key = key;

        for (int i = 0; i < properties.length; i++) {
            final String[] props = StringUtil.splitString(properties[i], "=");

            // Entries that do not split into exactly two parts are skipped; a repeated key
            // replaces the earlier child.
            if (props.length == 2) {
                final PropertyNode node = new PropertyNode(props[0], props[1]);
                children.put(node.getKey(), node);
            }
        }
    }


    public boolean getBooleanOr(final String key, final boolean defaultValue) {
        final PropertyNode child = getChild(key);

        if (child != null)
            return child.getBooleanOr(defaultValue);

        return defaultValue;
    }

    public PropertyNode getChild(final String key) {
        return findChild(key, true);
    }

    /**
     * With autoCreate, a missing key yields a new valueless node that is not added to the
     * children, so its "Or" getters give their defaults and a later lookup gets another fresh
     * node.
     */
    public PropertyNode findChild(final String key, final boolean autoCreate) {
        if (children.containsKey(key))
            return (PropertyNode) children.get(key);
        else if (autoCreate)
            return new PropertyNode(key, (String) null);

        return null;
    }

    public PropertyNode[] getChildren() {
        // Order follows the Hashtable's enumeration, not the order the entries were given.
        final Enumeration enumeration = children.keys();
        final PropertyNode[] subNodes = new PropertyNode[children.size()];

        int i = 0;
        while (enumeration.hasMoreElements()) {
            final String key = (String) enumeration.nextElement();
            subNodes[i] = (PropertyNode) children.get(key);
            i++;
        }

        return subNodes;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public String getStringOr(final Object object) {
        // Falls back to the argument's toString only when this node has no value; a null argument
        // then gives null.
        return (value == null) ? ((object != null) ? object.toString() : null) : value;
    }

    public boolean getBoolean() {
        if (value == null)
            throw new RuntimeException("Value is empty!");

        // Only "true", in any letter case, gives true; any other text gives false.
        return (Boolean.valueOf(value)).booleanValue();
    }

    public boolean getBooleanOr(final boolean defaultValue) {
        try {
            if (value == null)
                return defaultValue;
            else
                return StringUtil.toBoolean(value);
        } catch (final Throwable t) {
            return defaultValue;
        }
    }

    public double getDouble() {
        if (value == null)
            throw new RuntimeException("Value is empty!");

        // A decimal comma is accepted: "1,5" is read as 1.5.
        return Double.parseDouble(value.replaceFirst(",", "."));
    }

    public double getDoubleOr(final float defaultValue) {
        try {
            if (value == null)
                return defaultValue;
            else
                return Double.parseDouble(value.replaceFirst(",", "."));
        } catch (final Throwable t) {
            return defaultValue;
        }
    }

    public int getInt() {
        if (value == null)
            throw new RuntimeException("Value is empty!");

        return Integer.parseInt(value.replaceFirst(",", "."));
    }

    public int getIntOr(final int defaultValue) {
        try {
            if (value == null)
                return defaultValue;
            else
                return Integer.parseInt(value.replaceFirst(",", "."));
        } catch (final Throwable t) {
            // A value like "1,5" becomes "1.5", which parseInt rejects, so the default is
            // returned.
            return defaultValue;
        }
    }

    public PropertyNode(final String key, final String value) {
        this.key = key;
        this.value = value;
    }

    String key;
    String value;
    Hashtable children = new Hashtable();
}
