package server;

import app.core.DeflateCompressionCodec;
import app.crypto.LongSeededStream;
import app.logging.Serializer;
import app.synevel.ExtendedRecord;
import app.synevel.Synevel;

import cipher.DecryptedResult;

import compress.Compressor;

import parser.DatagramParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.security.SecureRandom;

/**
 * Stand-in for the push server that PushListenerService registers at (UDP, port 31338 of the push
 * host). It takes a listener's registration (type 16: user id, then install id, device id and time
 * ciphered with the key derived from the push secret) and sends pushes back to the address the
 * registration came from (type 17, see parser.DatagramParser). Ciphering and serializing hand on to
 * the client's own classes.
 */
public class PushServer implements Closeable {

    public static final int PORT = 31338;

    /** A listener as its last registration describes it. */
    public static class Registration {
        public final long userId;
        public final int installId;
        public final int deviceId;
        public final long time;
        public final InetAddress address;
        public final int port;

        Registration(long userId, int installId, int deviceId, long time, InetAddress address, int port) {
            this.userId = userId;
            this.installId = installId;
            this.deviceId = deviceId;
            this.time = time;
            this.address = address;
            this.port = port;
        }
    }

    private final DatagramSocket socket;
    private final DecryptedResult cipher;
    private final SecureRandom random = new SecureRandom();
    private Registration registration;

    public PushServer(int port, long secret) throws IOException {
        socket = new DatagramSocket(port);
        Compressor scheme = new Compressor();
        cipher = new DecryptedResult(scheme, LongSeededStream.derive(secret, scheme.getOutputLength()));
    }

    /** Waits for the next registration; null when none came within the time. */
    public Registration awaitRegistration(int timeoutMillis) throws Exception {
        socket.setSoTimeout(timeoutMillis);
        byte[] buffer = new byte[65536];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        while (true) {
            try {
                socket.receive(packet);
            } catch (SocketTimeoutException e) {
                return null;
            }
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(packet.getData(), 0, packet.getLength()));
            if (Serializer.readUnsignedByte(in) != DatagramParser.TYPE_REGISTRATION) {
                continue;
            }
            long userId = Serializer.readVarLong(in);
            byte[] iv = Serializer.readByteArray(in);
            byte[] block = Serializer.readByteArray(in);
            DataInputStream plain = new DataInputStream(new ByteArrayInputStream(cipher.decrypt(block, iv)));
            int installId = Serializer.readVarInt(plain);
            int deviceId = Serializer.readVarInt(plain);
            long time = Serializer.readVarLong(plain);
            registration = new Registration(userId, installId, deviceId, time, packet.getAddress(), packet.getPort());
            return registration;
        }
    }

    /** Sends one push with the given records to the last registered listener. */
    public void sendPush(ExtendedRecord... records) throws Exception {
        if (registration == null) {
            throw new IllegalStateException("no listener registered");
        }
        ByteArrayOutputStream recordBytes = new ByteArrayOutputStream();
        DataOutputStream recordOut = new DataOutputStream(recordBytes);
        Serializer.writeVarInt(records.length, recordOut);
        for (ExtendedRecord record : records) {
            record.writeEntry(recordOut);
        }
        byte[] iv = new byte[4];
        random.nextBytes(iv);

        ByteArrayOutputStream datagram = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(datagram);
        Serializer.writeUnsignedByte(DatagramParser.TYPE_PUSH, out);
        Serializer.writeByteArray(iv, out);
        Serializer.writeByteArray(cipher.encrypt(recordBytes.toByteArray(), iv), out);
        Serializer.writeUnsignedByte(255, out);
        byte[] data = datagram.toByteArray();
        socket.send(new DatagramPacket(data, data.length, registration.address, registration.port));
    }

    @Override
    public void close() {
        socket.close();
    }

    /**
     * A push of the synevel defined in &lt;folder&gt;/synevels/&lt;id&gt;.properties (see
     * SynevelDefinition): version 2 (the client queues and lists it, ListManager.updateEntry),
     * not a delete, plain text, no ringtone; not ready (the constructor's "modified" is
     * Synevel.ready, which updateEntry takes as a synevel it need not list).
     */
    public static ExtendedRecord notificationOf(File folder, int synevelId) throws Exception {
        DeflateCompressionCodec codec = new DeflateCompressionCodec();
        Synevel synevel = SynevelDefinition.readAll(new File(folder, "synevels")).get(synevelId).toSynevel(codec);
        ExtendedRecord record = new ExtendedRecord((byte) 2, false, false, false, false, synevel);
        record.encode(codec);
        return record;
    }

    /**
     * Usage: PushServer SECRET FOLDER SYNEVEL_ID [PORT] -- waits for a listener's registration,
     * prints it and sends it one push of that synevel.
     */
    public static void main(String[] args) throws Exception {
        long secret = Long.parseLong(args[0]);
        int port = args.length > 3 ? Integer.parseInt(args[3]) : PORT;
        try (PushServer server = new PushServer(port, secret)) {
            System.out.println("push server on UDP port " + port);
            Registration r = server.awaitRegistration(0);
            System.out.println("registered user " + r.userId + " install " + r.installId + " device " + r.deviceId
                    + " at " + r.address.getHostAddress() + ":" + r.port);
            server.sendPush(notificationOf(new File(args[1]), Integer.parseInt(args[2])));
            System.out.println("pushed synevel " + args[2]);
        }
    }
}
