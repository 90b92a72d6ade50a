/*
 * Defines one callback that turns a byte code into an int value.
 */
package app.form3;

public interface ByteToIntMapper
{
    int valueFor(byte code);
}
