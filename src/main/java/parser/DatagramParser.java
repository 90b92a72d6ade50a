package parser;

import app.core.DeflateCompressionCodec;
import app.crypto.LongSeededStream;
import app.logging.Serializer;
import app.synevel.ExtendedRecord;

import cipher.DecryptedResult;

import compress.Compressor;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads a datagram of the push server. A push is: type byte 17, the IV and the ciphered block (each
 * a Serializer byte array), end byte 255. The block, deciphered with the key derived from the push
 * secret as PushListenerService derives it for its registration, holds a varint count and that
 * many records in ExtendedRecord's compact form, their data deflated; they are handed on decoded.
 * Any other type carries no records.
 */
public class DatagramParser {

    public static final int TYPE_REGISTRATION = 16;
    public static final int TYPE_PUSH = 17;

    public static ExtendedRecord[] parseDatagram(byte[] datagram, long secret) throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(datagram));
        if (Serializer.readUnsignedByte(in) != TYPE_PUSH) {
            return new ExtendedRecord[0];
        }
        byte[] iv = Serializer.readByteArray(in);
        byte[] block = Serializer.readByteArray(in);
        if (Serializer.readUnsignedByte(in) != 255) {
            throw new IOException("push datagram not terminated");
        }

        Compressor scheme = new Compressor();
        byte[] plain = new DecryptedResult(scheme, LongSeededStream.derive(secret, scheme.getOutputLength())).decrypt(block, iv);

        DataInputStream records = new DataInputStream(new ByteArrayInputStream(plain));
        ExtendedRecord[] result = new ExtendedRecord[Serializer.readVarInt(records)];
        for (int i = 0; i < result.length; i++) {
            result[i] = new ExtendedRecord();
            result[i].readEntry(records);
            result[i].decodeData(new DeflateCompressionCodec(), false);
        }
        return result;
    }
}
