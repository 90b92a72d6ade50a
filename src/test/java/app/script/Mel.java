package app.script;

import java.io.ByteArrayOutputStream;

/**
 * Writes MEL byte code for tests: opcodes and longs as signed LEB128 numbers, literals as the
 * interpreter reads them (text 8, long 6, bool 7, bytes 18, table 9, null 10).
 */
public class Mel {

    private final ByteArrayOutputStream code = new ByteArrayOutputStream();

    public Mel num(long v) {
        while (true) {
            int b = (int) (v & 0x7f);
            v >>= 7;
            if ((v == 0 && (b & 0x40) == 0) || (v == -1 && (b & 0x40) != 0)) {
                code.write(b);
                return this;
            }
            code.write(b | 0x80);
        }
    }

    public Mel text(String s) {
        byte[] b = s.getBytes();
        num(8).num(b.length);
        code.write(b, 0, b.length);
        return this;
    }

    public Mel bool(boolean b) {
        code.write(7);
        code.write(b ? 1 : 0);
        return this;
    }

    /** A literal: text, long, boolean, bytes or a table given as key/value pairs (each after a 1, then 0). */
    public Mel value(Object v) {
        if (v instanceof String) return text((String) v);
        if (v instanceof Number) return num(6).num(((Number) v).longValue());
        if (v instanceof Boolean) return bool((Boolean) v);
        if (v instanceof byte[]) {
            byte[] b = (byte[]) v;
            num(18).num(b.length);
            code.write(b, 0, b.length);
            return this;
        }
        num(9);
        Object[] pairs = (Object[]) v;
        for (int i = 0; i < pairs.length; i += 2) num(1).value(pairs[i]).num(1).value(pairs[i + 1]);
        return num(0);
    }

    public static Object[] table(Object... pairs) {
        return pairs;
    }

    /** Statement 100: the global variable name = value, in no namespace (10, null). */
    public Mel setGlobal(String name, Object v) {
        return num(100).text(name).value(v).num(10);
    }

    /** The code written so far; the writer starts empty again. */
    public byte[] take() {
        byte[] b = code.toByteArray();
        code.reset();
        return b;
    }
}
