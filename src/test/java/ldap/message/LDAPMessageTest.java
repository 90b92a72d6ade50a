package ldap.message;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import asn1.AsnReader;
import asn1.AsnWriter;

import com.unboundid.ldap.sdk.ResultCode;

import ldap.LdapControl;
import ldap.LdapException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

/**
 * LDAP messages in BER: the client's requests (abandon, unbind) are encoded, the server's
 * responses decoded; a request, or bytes that are no LDAP message, are refused as decoding errors.
 */
public class LDAPMessageTest {

    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < b.length; i++) b[i] = (byte) values[i];
        return b;
    }

    private static byte[] encode(LDAPMessage message) throws Exception {
        AsnWriter writer = new AsnWriter();
        message.writeTo(writer);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writer.writeTo(out);
        return out.toByteArray();
    }

    private static LdapException refused(byte[] message) {
        try {
            LDAPMessage.decode(new AsnReader(new ByteArrayInputStream(message)), false, null);
        } catch (LdapException e) {
            return e;
        }
        fail("decoded");
        return null;
    }

    @Test
    public void requestsAreEncodedAndResponsesDecoded() throws Exception {
        byte[] abandon = encode(new LDAPMessage(5, new AbandonRequestProtocolOp(7), new LdapControl("1.2.3", true, null)));
        // SEQUENCE { messageID 5, [APPLICATION 16] 7, [0] { SEQUENCE { "1.2.3", TRUE } } }
        assertArrayEquals(bytes(0x30, 0x14, 0x02, 0x01, 0x05, 0x50, 0x01, 0x07, 0xA0, 0x0C,
                0x30, 0x0A, 0x04, 0x05, '1', '.', '2', '.', '3', 0x01, 0x01, 0xFF), abandon);
        assertArrayEquals(bytes(0x30, 0x05, 0x02, 0x01, 0x09, 0x42, 0x00), encode(new LDAPMessage(9, new UnbindRequestProtocolOp())));

        // bind response: messageID 2, invalidCredentials (49), no matched DN, "bad", then a control
        byte[] bind = bytes(0x30, 0x18, 0x02, 0x01, 0x02, 0x61, 0x0A, 0x0A, 0x01, 49, 0x04, 0x00, 0x04, 0x03, 'b', 'a', 'd',
                0xA0, 0x07, 0x30, 0x05, 0x04, 0x03, '1', '.', '2');
        AsnReader reader = new AsnReader(new ByteArrayInputStream(bind));
        DecodedMessage response = LDAPMessage.decode(reader, false, null);
        assertEquals("Response(msgID=2, type=0x61, resultCode=49, length=24)", response.toString());
        assertNull(LDAPMessage.decode(reader, false, null));

        LdapException request = refused(abandon);
        assertEquals(ResultCode.DECODING_ERROR, request.getResultCode());
        assertTrue(request.getMessage(), request.getMessage().contains("0x50 is a request"));
    }

    @Test
    public void malformedMessagesAreDecodingErrors() {
        // a result code of five bytes
        assertEquals(ResultCode.DECODING_ERROR, refused(bytes(0x30, 0x0F, 0x02, 0x01, 0x02, 0x65, 0x0A,
                0x0A, 0x05, 1, 2, 3, 4, 5, 0x04, 0x00, 0x04, 0x00)).getResultCode());
        // an op type that is none
        assertEquals(ResultCode.DECODING_ERROR, refused(bytes(0x30, 0x05, 0x02, 0x01, 0x02, 0x55, 0x00)).getResultCode());
        // the stream ends inside the message
        assertEquals(ResultCode.SERVER_DOWN, refused(bytes(0x30, 0x0C, 0x02, 0x01, 0x02, 0x65)).getResultCode());
    }
}
