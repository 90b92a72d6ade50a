package ldap;

import asn1.AsnElement;
import asn1.AsnReader;

import com.unboundid.asn1.ASN1Exception;

import context.ProtocolContext;

import ldap.message.DecodedMessage;

import java.io.IOException;

/**
 * Decodes the protocol op of an LDAP response message, and the controls after it, from a reader
 * positioned at the op (the message ID already read). The ops:
 * <pre>
 * LDAPResult ::= SEQUENCE {                    search result done, bind, add, modify, delete,
 *      resultCode         ENUMERATED,          modify DN, compare and extended responses; bind
 *      matchedDN          LDAPDN,              adds serverSaslCreds [7], extended responseName
 *      diagnosticMessage  LDAPString,          [10] and responseValue [11], all optional
 *      referral           [3] Referral OPTIONAL }
 * SearchResultEntry ::= [APPLICATION 4] SEQUENCE { objectName LDAPDN,
 *      attributes SEQUENCE OF SEQUENCE { type AttributeDescription, vals SET OF AttributeValue } }
 * SearchResultReference ::= [APPLICATION 19] SEQUENCE SIZE (1..MAX) OF URI
 * IntermediateResponse ::= [APPLICATION 25] SEQUENCE { responseName [0] OPTIONAL,
 *      responseValue [1] OPTIONAL }
 * </pre>
 */
public final class ProtocolOpDecoder {

    private static final byte TYPE_CONTROLS = (byte) 0xA0;

    private ProtocolOpDecoder() {
    }

    public static DecodedMessage decodeSearchResultReference(int messageID, AsnElement message, AsnReader reader)
            throws IOException, ASN1Exception {
        AsnElement op = reader.readElement();
        if (!op.hasMoreElements()) throw new ASN1Exception("A search result reference holds no URL");
        while (op.hasMoreElements()) reader.readString();
        return finish(messageID, message, reader, op, -1);
    }

    public static DecodedMessage decodeSearchResultEntry(int messageID, AsnElement message, AsnReader reader,
            ProtocolContext context) throws IOException, ASN1Exception {
        AsnElement op = reader.readElement();
        reader.readString();
        AsnElement attributes = reader.readElement();
        while (attributes.hasMoreElements()) {
            AsnElement attribute = reader.readElement();
            reader.readString();
            AsnElement values = reader.readElement();
            while (values.hasMoreElements()) reader.skipElement();
            if (attribute.hasMoreElements()) throw new ASN1Exception("An attribute holds more than its type and values");
        }
        return finish(messageID, message, reader, op, -1);
    }

    public static DecodedMessage decodeSearchResultDone(int messageID, AsnElement message, AsnReader reader)
            throws IOException, ASN1Exception {
        return decodeResult(messageID, message, reader);
    }

    public static DecodedMessage decodeBindResponse(int messageID, AsnElement message, AsnReader reader)
            throws IOException, ASN1Exception {
        return decodeResult(messageID, message, reader);
    }

    /** Add, modify, delete and modify DN responses: the plain LDAPResult. */
    public static DecodedMessage decodeGenericResponse(int messageID, AsnElement message, AsnReader reader)
            throws IOException, ASN1Exception {
        return decodeResult(messageID, message, reader);
    }

    public static DecodedMessage decodeCompareResponse(int messageID, AsnElement message, AsnReader reader)
            throws IOException, ASN1Exception {
        return decodeResult(messageID, message, reader);
    }

    public static DecodedMessage decodeExtendedResponse(int messageID, AsnElement message, AsnReader reader)
            throws IOException, ASN1Exception {
        return decodeResult(messageID, message, reader);
    }

    public static DecodedMessage decodeIntermediateResponse(int messageID, AsnElement message, AsnReader reader)
            throws IOException, ASN1Exception {
        AsnElement op = reader.readElement();
        return finish(messageID, message, reader, op, -1);
    }

    /** The LDAPResult fields; the optional ones after them (referral, op-specific) are passed over. */
    private static DecodedMessage decodeResult(int messageID, AsnElement message, AsnReader reader)
            throws IOException, ASN1Exception {
        AsnElement op = reader.readElement();
        int resultCode = reader.readEnumerated();
        reader.readString();
        reader.readString();
        return finish(messageID, message, reader, op, resultCode);
    }

    /** Passes over the op's remaining optional elements and reads the controls that may follow it. */
    private static DecodedMessage finish(int messageID, AsnElement message, AsnReader reader, AsnElement op,
            int resultCode) throws IOException, ASN1Exception {
        while (op.hasMoreElements()) reader.skipElement();
        if (message.hasMoreElements()) {
            if ((byte) reader.peekType() != TYPE_CONTROLS) {
                throw new ASN1Exception("Unexpected element of type " + util.StaticUtils.formatByte((byte) reader.peekType()) + " after the protocol op");
            }
            AsnElement controls = reader.readElement();
            while (controls.hasMoreElements()) {
                AsnElement control = reader.readElement();
                reader.readString();
                while (control.hasMoreElements()) reader.skipElement();
            }
            if (message.hasMoreElements()) throw new ASN1Exception("The message goes on after its controls");
        }
        return new Response(messageID, op.getType(), resultCode, message.getLength());
    }

    /** A decoded response: its message ID, op type, result code (-1 for ops without one) and length. */
    private static final class Response implements DecodedMessage {
        private final int messageID;
        private final byte type;
        private final int resultCode;
        private final int length;

        Response(int messageID, byte type, int resultCode, int length) {
            this.messageID = messageID;
            this.type = type;
            this.resultCode = resultCode;
            this.length = length;
        }

        /** The length of the message's contents in bytes. */
        @Override
        public int getLength() {
            return length;
        }

        @Override
        public String toString() {
            return "Response(msgID=" + messageID + ", type=" + util.StaticUtils.formatByte(type)
                    + (resultCode >= 0 ? ", resultCode=" + resultCode : "") + ", length=" + length + ")";
        }
    }
}
