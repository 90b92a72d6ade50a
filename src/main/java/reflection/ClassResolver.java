package reflection;

import app.util.StringUtil;
import codec.Encoder;

/**
 * The encoder of stored MEL variables: a value's text form as UTF-8 bytes, read back as text.
 */
public class ClassResolver implements Encoder {

    @Override
    public byte[] encode(String value) {
        return StringUtil.getUtf8Bytes(value);
    }

    @Override
    public Object decode(byte[] data) {
        return data == null ? null : StringUtil.bytesToString(data);
    }
}
