package asn1;

import com.unboundid.asn1.ASN1Exception;
import com.unboundid.asn1.ASN1StreamReaderSequence;

/**
 * A constructed element whose header an {@link AsnReader} has read; its contents are read from the
 * reader, and hasMoreElements() tells whether any are left.
 */
public class AsnElement {

    private final ASN1StreamReaderSequence sequence;

    AsnElement(ASN1StreamReaderSequence sequence) {
        this.sequence = sequence;
    }

    /** The BER type of the element. */
    public byte getType() {
        return sequence.getType();
    }

    /** The length of the element's contents in bytes. */
    public int getLength() {
        return sequence.getLength();
    }

    public boolean hasMoreElements() throws ASN1Exception {
        return sequence.hasMoreElements();
    }
}
