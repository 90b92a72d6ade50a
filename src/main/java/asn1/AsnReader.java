package asn1;

import com.unboundid.asn1.ASN1Exception;
import com.unboundid.asn1.ASN1StreamReader;
import com.unboundid.asn1.ASN1StreamReaderSequence;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads BER elements from a stream one at a time (an LDAP message: its header, then its contents
 * in order); the decoding is handed on to the LDAP SDK's ASN.1 stream reader. A malformed element
 * throws ASN1Exception, a failed or ended stream IOException.
 */
public class AsnReader {

    private final ASN1StreamReader reader;

    public AsnReader(InputStream in) {
        this.reader = new ASN1StreamReader(in);
    }

    /**
     * Whether a read that times out on the socket is retried: at the first byte of an element,
     * and inside one.
     */
    public void setFlags(boolean retryInitialTimeout, boolean retrySubsequentTimeout) {
        reader.setIgnoreSocketTimeout(retryInitialTimeout, retrySubsequentTimeout);
    }

    /** Reads the header of the next constructed element; null at the end of the stream. */
    public AsnElement readElement() throws IOException {
        ASN1StreamReaderSequence sequence = reader.beginSequence();
        return sequence == null ? null : new AsnElement(sequence);
    }

    /** The type of the next element, which stays unread; -1 at the end of the stream. */
    public int peekType() throws IOException {
        return reader.peek();
    }

    public int readInteger() throws IOException, ASN1Exception {
        Integer value = reader.readInteger();
        if (value == null) throw new EOFException();
        return value;
    }

    public int readEnumerated() throws IOException, ASN1Exception {
        Integer value = reader.readEnumerated();
        if (value == null) throw new EOFException();
        return value;
    }

    public String readString() throws IOException {
        String value = reader.readString();
        if (value == null) throw new EOFException();
        return value;
    }

    /** Reads the next element whole, whatever its type. */
    public void skipElement() throws IOException {
        if (reader.readElement() == null) throw new EOFException();
    }
}
