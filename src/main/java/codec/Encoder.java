package codec;

/**
 * Turns the text form of a value into bytes and back; used by Serializer for the values it writes
 * through a cipher.
 */
public interface Encoder {
    byte[] encode(String value);

    Object decode(byte[] data);
}
