package asn1;

import com.unboundid.asn1.ASN1BufferSequence;

/** A sequence begun on an {@link AsnWriter}; end() closes it and sets its length. */
public class AsnSequenceWriter {

    private final ASN1BufferSequence sequence;

    AsnSequenceWriter(ASN1BufferSequence sequence) {
        this.sequence = sequence;
    }

    public void end() {
        sequence.end();
    }
}
