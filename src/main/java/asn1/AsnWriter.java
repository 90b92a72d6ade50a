package asn1;

import com.unboundid.asn1.ASN1Buffer;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes BER elements (LDAP messages, their ops and controls) into a growing buffer; the encoding
 * is handed on to the LDAP SDK's ASN.1 buffer.
 */
public class AsnWriter {

    private final ASN1Buffer buffer = new ASN1Buffer();

    /** Starts a universal SEQUENCE (0x30); its length is filled in when it ends. */
    public AsnSequenceWriter beginSequence() {
        return new AsnSequenceWriter(buffer.beginSequence());
    }

    /** Starts a sequence under the given (context or application) type. */
    public AsnSequenceWriter beginTaggedSequence(byte type) {
        return new AsnSequenceWriter(buffer.beginSequence(type));
    }

    public void addInteger(int value) {
        buffer.addInteger(value);
    }

    /** An integer under the given type, e.g. the abandon op: the message ID to abandon. */
    public void addTaggedInteger(byte type, int value) {
        buffer.addInteger(type, value);
    }

    /** An element with no content under the given type, e.g. the unbind op. */
    public void addNull(byte type) {
        buffer.addNull(type);
    }

    public void addBoolean(boolean value) {
        buffer.addBoolean(value);
    }

    public void addOctetString(String value) {
        buffer.addOctetString(value);
    }

    public void addOctetString(byte[] value) {
        buffer.addOctetString(value);
    }

    /** Writes what has been added; every sequence must have ended. */
    public void writeTo(OutputStream out) throws IOException {
        buffer.writeTo(out);
    }
}
