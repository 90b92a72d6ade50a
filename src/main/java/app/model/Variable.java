/*
 * Holds a named variable with its order, timestamp and raw value, built from a MelVar, and exposes
 * type, data and header bytes through Codec. encode keys a DefaultHmac with the given key and
 * feeds it the data bytes, then the name's UTF-8 bytes. Variables sort by descending order, then
 * by ascending timestamp.
 */
package app.model;

import app.form.MelVar;
import app.store.Codec;
import app.index.Sortable;
import app.util.StringUtil;
import hmac.DefaultHmac;
import hmac.Mac;
import reflection.ClassResolver;

public class Variable implements Codec, Sortable {

    protected byte type;

    protected byte[] data;

    protected byte[] extraData;

    protected String name;

    protected short order;

    protected long timestamp;

    protected byte[] rawValue;

    private static final ClassResolver resolver = new ClassResolver();

    @Override
    public byte getType() {

        return type;
    }

    @Override
    public byte[] getData() {

        return data;
    }

    @Override
    public byte[] getHeader() {

        return extraData;
    }

    @Override
    public int compareTo(Object o) {

        // Non-Variable and null arguments give 0. With this order 5 and other order 2, the result
        // is 2 - 5 = -3, so the higher order comes first. Equal orders fall back to timestamps,
        // older first.
        if (o != null && o instanceof Variable) {

            Variable other = (Variable) o;

            if (other.getOrder() != this.getOrder()) {

                return other.getOrder() - this.getOrder();
            } else if (this.getTimestamp() < other.getTimestamp()) {

                return -1;
            } else {

                return this.getTimestamp() == other.getTimestamp() ? 0 : 1;
            }
        } else {
            return 0;
        }
    }

    @Override
    public byte[] encode(byte[] key) {

        // A null key returns null without creating a Mac.
        if (key == null) {

            return null;
        } else {

            Mac mac = new DefaultHmac();

            // The key must go in first, then data, then name; any other order gives a different
            // result.
            mac.init(key);
            mac.wipe(this.getData());
            mac.wipe(StringUtil.getUtf8Bytes(this.getName()));

            return mac.finish();
        }
    }

    public byte[] getRawValue() {
        return this.rawValue;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public String getName() {
        return this.name;
    }

    public short getOrder() {
        return this.order;
    }

    @Override
    public String toString() {

        // rawValue passes through lengthToString instead of having its bytes printed.
        return new StringBuffer().append("melvar=[").append(" VNAM=").append(name).append("; VVAL=").append(StringUtil.lengthToString(rawValue)).append(']').toString();
    }

    public Variable(MelVar var) {

        this.name = var.getName();

        // order comes from the MelVar's getIndex.
        this.order = var.getIndex();

        this.timestamp = var.getTimestamp();

        this.rawValue = var.getValue();
    }

    protected Variable() {
    }
}
