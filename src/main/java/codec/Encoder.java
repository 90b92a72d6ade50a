package codec;

/**
 * Turns the text form of a serialized value into bytes and back into its object.
 */
public interface Encoder {
    byte[] encode(String text);

    Object decode(byte[] data);
}
