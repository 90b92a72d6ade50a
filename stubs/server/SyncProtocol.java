package server;

import app.codec2.Codec;
import app.core.DeflateCompressionCodec;
import app.crypto.Cipher;
import app.logging.Serializer;
import app.synevel.Question;
import app.synevel.Synevel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Part of the sync-server stand-in ({@link SyncServer}): reads one request as
 * sync/SyncPayloadBuilder writes it and answers in the command stream sync/DownloadSession reads.
 * <ul>
 * <li>reply sets (4 ... 5) are written to &lt;folder&gt;/replies/ as text and acknowledged (2); a
 * value that is a picture (PNG, JPEG) is written beside them as &lt;synevel&gt;-&lt;count&gt;-&lt;question&gt;-&lt;answer&gt;.png/.jpg,
 * the text naming that file;
 * containers (46) by 48, client master-data updates (84) by 86;</li>
 * <li>synevels of &lt;folder&gt;/synevels/ that the client does not hold are sent (8, with their
 * questions 22); synevels it holds with another key (their definition file changed) are updated
 * (36: the new key, the body 82, the questions that changed 22); synevels it holds and the folder
 * lacks are deleted (10);</li>
 * <li>master-data pools of &lt;folder&gt;/masterdata/ newer than the client's session are sent (58),
 * documents of &lt;folder&gt;/documents/&lt;poolId&gt;/ past the device's position in that pool (68);
 * a document's update key is the order in which this server first saw it in its pool (new names of
 * one listing in name order), so a document added under an earlier name does not shift the others;</li>
 * <li>a synevel with the definition key wait=SECONDS is held back for two rounds of a sync: the
 * first ends with sync needed (76), the second with a server wait of that many seconds (16, "Next
 * round in %num% s") and sync needed, and the third sends it;</li>
 * <li>then success (80) with the server time, and 255.</li>
 * </ul>
 * What each user holds (synevels with the questions sent, pools, document positions) is kept in
 * memory per user id (the u= parameter); a full sync (type 33) replaces it with what the client
 * reports. A device that syncs as user 0 is assigned the next
 * participant id with a secret and its device address "device-&lt;id&gt;" (28), and this server's
 * host as its push host (38).
 */
public class SyncProtocol {

    final File folder;
    final Codec codec = new DeflateCompressionCodec();
    /** user -> synevel id -> key the client holds (or was sent). */
    private final Map<String, Map<Integer, Long>> held = new HashMap<>();
    /** user -> "poolId/group" -> sync time the client holds (or was sent). */
    private final Map<String, Map<String, Long>> pools = new HashMap<>();
    /** user -> "synevelId/questionNumber" -> the question as sent (command 22). */
    private final Map<String, Map<String, byte[]>> questions = new HashMap<>();
    /** user -> document poolId -> update key of the next document (the position in the pool). */
    private final Map<String, Map<Long, Long>> positions = new HashMap<>();
    /** document poolId -> file name -> its update key (the order in which this server first saw it). */
    private final Map<Long, Map<String, Long>> documentKeys = new HashMap<>();
    /** Participants assigned so far; the secrets are random. */
    private int participants;
    private final Random random = new Random();
    /** Reply sets received so far (muid/messageCount), in order. */
    public final List<String> received = new ArrayList<>();

    public SyncProtocol(File folder) {
        this.folder = folder;
    }

    /** Cipher type 0: no encryption. */
    static Cipher plainCipher() {
        return new Cipher(0, new byte[0]);
    }

    /** One request of one user; returns the response body. */
    public synchronized byte[] handle(String user, byte[] request) throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(request));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        Serializer.writeShort((short) 255, out); // header

        // header
        in.readUnsignedByte(); // version 16
        Serializer.readVarLong(in); // muid
        Serializer.readVarLong(in); // message count
        Serializer.readVarInt(in);
        Serializer.readVarInt(in);
        Serializer.readVarInt(in); // storage sizes
        in.readByte(); // priority
        int syncType = in.readUnsignedByte() & 0x7f;
        in.readUnsignedByte(); // parts
        in.readUnsignedByte(); // language
        Serializer.readString(in); // registration id
        int round = Serializer.readVarInt(in); // sync group (round, from 1)
        Serializer.readVarInt(in); // timeout
        Serializer.readIntArray(in); // service ids

        if (user.equals("0")) { // an unregistered device: assign it a participant, secret and device address
            user = String.valueOf(++participants);
            out.writeByte(28);
            Serializer.writeVarLong(Long.parseLong(user), out);
            Serializer.writeVarLong(random.nextLong() >>> 1, out);
            Serializer.writeString("device-" + user, out);
            out.writeByte(29);
            out.writeByte(38); // and this server's own host as its push host
            Serializer.writeString("127.0.0.1", out);
            Serializer.writeString("device-" + user, out);
            out.writeByte(39);
        }
        Map<Integer, Long> holds = held.computeIfAbsent(user, k -> new HashMap<>());
        Map<String, Long> pooled = pools.computeIfAbsent(user, k -> new HashMap<>());
        Map<String, byte[]> sent = questions.computeIfAbsent(user, k -> new HashMap<>());
        Map<Long, Long> docTracker = positions.computeIfAbsent(user, k -> new HashMap<>());
        if (syncType == 33) {
            holds.clear();
            pooled.clear();
            sent.clear();
            docTracker.clear();
        }
        List<Integer> requested = new ArrayList<>();

        while (true) {
            int code = in.readUnsignedByte();
            if (code == 255) break;
            switch (code) {
                case 12: // client info
                    for (int i = 0; i < 5; i++) Serializer.readVarInt(in);
                    Serializer.readVarLong(in);
                    for (int i = 0; i < 3; i++) Serializer.readString(in);
                    break;
                case 40: // deleted synevel ids
                    for (int id : Serializer.readIntArray(in)) holds.remove(id);
                    break;
                case 6: { // received synevels id -> key
                    Hashtable t = Serializer.readIntLongTable(in);
                    for (Object k : t.keySet()) holds.put((Integer) k, (Long) t.get(k));
                    break;
                }
                case 66: { // master-data sessions
                    int n = Serializer.readVarInt(in);
                    for (int i = 0; i < n; i++) {
                        long poolId = Serializer.readVarLong(in);
                        String group = Serializer.readString(in);
                        Serializer.readVarLong(in);
                        long end = Serializer.readVarLong(in);
                        pooled.put(poolId + "/" + group, end);
                    }
                    break;
                }
                case 72: { // document tracker
                    int n = Serializer.readVarInt(in);
                    for (int i = 0; i < n; i++) {
                        long poolId = Serializer.readVarLong(in);
                        long updateKey = Serializer.readVarLong(in);
                        Serializer.readVarLong(in); // offset
                        docTracker.put(poolId, updateKey);
                    }
                    break;
                }
                case 20: readError(in); break;
                case 84: { // client master-data update
                    long[] ack = readClientUpdate(in);
                    out.writeByte(86);
                    Serializer.writeVarLong(ack[0], out);
                    Serializer.writeString(lastUpdateKey, out);
                    Serializer.writeVarLong(ack[1], out);
                    out.writeByte(87);
                    break;
                }
                case 46: { // upload container: store name + variable
                    String store = Serializer.readString(in);
                    String name = Serializer.readString(in);
                    Serializer.readShort(in);
                    byte[] body = Serializer.readByteArray(in);
                    write(new File(folder, "containers/" + store + "/" + name), body);
                    out.writeByte(48);
                    Serializer.writeString(store, out);
                    Serializer.writeString(name, out);
                    out.writeByte(49);
                    break;
                }
                case 50: { // cached table (shutdown sync)
                    String name = Serializer.readString(in);
                    Serializer.readShort(in);
                    write(new File(folder, "containers/online/" + name), Serializer.readByteArray(in));
                    break;
                }
                case 74: Serializer.readVarLong(in); Serializer.readString(in); break;
                case 4: { // reply set
                    int[] ack = readReplySet(in);
                    out.writeByte(2);
                    Serializer.writeVarInt(ack[0], out);
                    Serializer.writeVarInt(ack[1], out);
                    out.writeByte(3);
                    continue; // readReplySet consumed the closing 5
                }
                case 42:
                    for (int id : Serializer.readIntArray(in)) requested.add(id);
                    break;
                default:
                    throw new IOException("unexpected request section " + code);
            }
            int end = in.readUnsignedByte();
            if (end != code + 1) throw new IOException("section " + code + " closed by " + end);
        }

        if (syncType != 49) {
            int wait = sendSynevels(out, holds, sent, requested, round);
            sendMasterdata(out, pooled);
            sendDocuments(out, docTracker);
            if (wait > 0 && round == 2) {
                out.writeByte(16);
                Serializer.writeVarInt(wait, out);
                Serializer.writeString("Next round in %num% s", out);
                Serializer.writeBool(false, out);
                out.writeByte(17);
            }
            if (wait > 0) {
                out.writeByte(76);
                out.writeByte(77);
            }
        }
        out.writeByte(80);
        Serializer.writeVarLong(System.currentTimeMillis(), out);
        out.writeByte(81);
        out.writeByte(255);
        out.flush();
        return bytes.toByteArray();
    }

    private void readError(DataInput in) throws IOException {
        Serializer.readVarLong(in);
        short code = Serializer.readShort(in);
        String msg = Serializer.readString(in);
        String cls = Serializer.readString(in);
        in.readByte();
        Serializer.readVarInt(in);
        Serializer.readVarLong(in);
        Serializer.readVarLong(in);
        for (int i = 0; i < 32; i++) Serializer.readString(in);
        System.err.println("client error " + code + ": " + msg + " (" + cls + ")");
    }

    private String lastUpdateKey;

    /** MasterdataPool.writeTo: poolId, key, change time, encrypted data. */
    private long[] readClientUpdate(DataInput in) throws IOException {
        long poolId = Serializer.readVarLong(in);
        lastUpdateKey = Serializer.readString(in);
        long time = Serializer.readVarLong(in);
        byte[] data = Serializer.readByteArray(in);
        write(new File(folder, "updates/" + poolId + "-" + lastUpdateKey + "-" + time), data);
        return new long[] {poolId, time};
    }

    /** Reads 4 ... 5 and writes the replies as text; returns {muid, messageCount}. */
    private int[] readReplySet(DataInput in) throws IOException {
        int muid = Serializer.readVarInt(in);
        int count = Serializer.readVarInt(in);
        short nnum = Serializer.readShort(in);
        byte[] payload = Serializer.readByteArray(in);
        StringBuilder text = new StringBuilder();
        text.append("synevel=").append(muid).append(" count=").append(count).append(" nnum=").append(nnum);
        DataInputStream head = new DataInputStream(new ByteArrayInputStream(codec.encode(payload)));
        head.readByte();
        Serializer.readByteArray(head);
        Serializer.readByteArray(head);
        Serializer.readVarInt(head);
        Date created = Serializer.readNullableDate(head);
        text.append(" created=").append(created == null ? "" : String.valueOf(created.getTime())).append('\n');
        while (true) {
            int code = in.readUnsignedByte();
            if (code == 5) break;
            if (code != 32) throw new IOException("unexpected reply section " + code);
            short qnum = Serializer.readShort(in);
            Serializer.readShort(in);
            int n = Serializer.readVarInt(in);
            while (in.readUnsignedByte() != 64) Serializer.readByteArray(in);
            byte[][] values = new byte[n][];
            for (int i = 0; i < n; i++) values[i] = Serializer.readByteArray(in);
            byte[] body = Serializer.readByteArray(in);
            if (in.readUnsignedByte() != 33) throw new IOException("reply not closed");
            DataInputStream b = new DataInputStream(new ByteArrayInputStream(codec.encode(body)));
            Serializer.readShort(b);
            Serializer.readShort(b);
            Serializer.readShort(b);
            Serializer.readNullableDate(b);
            for (int i = 0; i < n; i++) {
                short answer = Serializer.readShort(b);
                Serializer.readShort(b);
                byte[] content = Serializer.readByteArray(b);
                b.readByte();
                byte[] replyText = Serializer.readByteArray(b);
                text.append("question=").append(qnum).append(" answer=").append(answer)
                        .append(" value=").append(picture(values[i], muid + "-" + count + "-" + qnum + "-" + answer))
                        .append(" content=").append(str(content))
                        .append(" text=").append(str(replyText)).append('\n');
            }
        }
        write(new File(folder, "replies/" + muid + "-" + count + ".txt"), text.toString().getBytes("UTF-8"));
        received.add(muid + "/" + count);
        return new int[] {muid, count};
    }

    /** A picture value (PNG or JPEG bytes) goes to its own file of replies/: its text is that file's name. */
    private String picture(byte[] b, String name) throws IOException {
        String ext = b == null || b.length < 4 ? null : b[0] == (byte) 0x89 && b[1] == 'P' ? ".png" : b[0] == (byte) 0xFF && b[1] == (byte) 0xD8 ? ".jpg" : null;
        if (ext == null) return str(b);
        write(new File(folder, "replies/" + name + ext), b);
        return name + ext;
    }

    private static String str(byte[] b) throws IOException {
        return b == null ? "" : new String(b, "UTF-8").replace('\n', ' ');
    }

    /** Returns the seconds of the server wait this round ends with (0: none). */
    private int sendSynevels(DataOutputStream out, Map<Integer, Long> holds, Map<String, byte[]> sent,
            List<Integer> requested, int round) throws Exception {
        Map<Integer, SynevelDefinition> defs = SynevelDefinition.readAll(new File(folder, "synevels"));
        int wait = 0;
        for (SynevelDefinition def : defs.values()) {
            Long key = holds.get(def.id);
            if (key != null && key == def.key && !requested.contains(def.id)) continue;
            if (round <= 2 && def.num("wait", 0) > 0) {
                wait = Math.max(wait, def.num("wait", 0));
                continue;
            }
            Synevel synevel = def.toSynevel(codec);
            boolean update = key != null && !requested.contains(def.id);
            out.writeByte(update ? 36 : 8);
            Serializer.writeVarInt(synevel.getMuid(), out);
            Serializer.writeVarLong(synevel.getKey(), out);
            if (update) {
                out.writeByte(82);
            } else {
                Serializer.writeVarInt(synevel.getMoveCount(), out);
            }
            Serializer.writeByteArray(synevel.getNameBytes(), out);
            Serializer.writeBool(synevel.isReady(), out);
            Serializer.writeByteArray(synevel.getExtraBytes(), out);
            Serializer.writeByteArray(synevel.getData(), out);
            if (update) {
                out.writeByte(83);
            } else {
                Serializer.writeIntArray(new int[0], out);
            }
            for (Question q : def.toQuestions(codec)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream question = new DataOutputStream(bytes);
                question.writeByte(22);
                Serializer.writeShort(q.getQuestionNumber(), question);
                Serializer.writeVarInt(q.getAnswers().length, question);
                Serializer.writeByteArray(q.getData(), question);
                for (int i = 0; i < q.getAnswers().length; i++) {
                    Serializer.writeByteArray(q.getAnswers()[i].getRawBytes(), question);
                }
                question.writeByte(23);
                // an update carries only the questions that changed since they were sent
                byte[] before = sent.put(def.id + "/" + q.getQuestionNumber(), bytes.toByteArray());
                if (!update || !Arrays.equals(before, bytes.toByteArray())) out.write(bytes.toByteArray());
            }
            out.writeByte(update ? 37 : 9);
            holds.put(def.id, def.key);
        }
        for (Integer id : new ArrayList<>(holds.keySet())) {
            if (!defs.containsKey(id)) {
                out.writeByte(10);
                Serializer.writeVarInt(id, out);
                out.writeByte(11);
                holds.remove(id);
            }
        }
        return wait;
    }

    /**
     * masterdata/&lt;poolId&gt;.properties: group=..., then &lt;key&gt;.description, .filter1-3,
     * .filter4-6 (numbers) and .data per record. Written in the MasterdataCBO.readFrom form with
     * encryption type 0 (plain); the data is the tagged serialization of the text, compressed. A
     * .data in braces is JSON and goes as the table it reads to (e.g. a pricing condition record).
     */
    private void sendMasterdata(DataOutputStream out, Map<String, Long> pooled) throws IOException {
        File[] files = new File(folder, "masterdata").listFiles((d, n) -> n.endsWith(".properties"));
        if (files == null) return;
        Arrays.sort(files);
        for (File f : files) {
            long poolId = Long.parseLong(f.getName().replace(".properties", ""));
            java.util.Properties p = SynevelDefinition.load(f);
            String group = p.getProperty("group", "default");
            long time = f.lastModified();
            Long have = pooled.get(poolId + "/" + group);
            if (have != null && have == time) continue;
            out.writeByte(58);
            Serializer.writeVarLong(poolId, out);
            Serializer.writeString(group, out);
            Serializer.writeVarLong(time, out);
            for (String key : SynevelDefinition.prefixes(p)) {
                out.writeByte(60);
                Serializer.writeString(group, out);
                Serializer.writeString(key, out);
                for (int i = 1; i <= 3; i++) Serializer.writeString(p.getProperty(key + ".filter" + i), out);
                for (int i = 4; i <= 6; i++) {
                    String v = p.getProperty(key + ".filter" + i);
                    Serializer.writeNullableLong(v == null ? null : Long.valueOf(v.trim()), out);
                }
                Serializer.writeString(p.getProperty(key + ".description"), out);
                out.writeByte(0); // encryption type: none
                Serializer.writeByteArray(null, out);
                Serializer.writeByteArray(null, out);
                String data = p.getProperty(key + ".data");
                Object value = data != null && data.startsWith("{") ? app.util.TokenUtil.parseValue(data) : data;
                Serializer.writeByteArray(data == null ? null : codec.decode(Serializer.serialize(value)), out);
                out.writeByte(61);
            }
            out.writeByte(59);
            pooled.put(poolId + "/" + group, time);
        }
    }

    /**
     * documents/&lt;poolId&gt;/&lt;key&gt;.&lt;extension&gt;: sent in the order of their update keys, a
     * new document's update key counting the pool's documents seen before it; each pool's position
     * (the update key of the next document) is kept across requests, as the client's tracker lists
     * only the pools active since its last sync.
     */
    private void sendDocuments(DataOutputStream out, Map<Long, Long> tracker) throws IOException {
        File[] dirs = new File(folder, "documents").listFiles(File::isDirectory);
        if (dirs == null) return;
        Arrays.sort(dirs);
        for (File dir : dirs) {
            long poolId = Long.parseLong(dir.getName());
            File[] docs = dir.listFiles(File::isFile);
            Arrays.sort(docs);
            Map<String, Long> keys = documentKeys.computeIfAbsent(poolId, k -> new HashMap<>());
            for (File doc : docs) keys.putIfAbsent(doc.getName(), (long) keys.size());
            Arrays.sort(docs, Comparator.comparing(doc -> keys.get(doc.getName())));
            long from = tracker.getOrDefault(poolId, 0L);
            for (File doc : docs) {
                long updateKey = keys.get(doc.getName());
                if (updateKey < from) continue;
                byte[] content = Files.readAllBytes(doc.toPath());
                // The key is the file name without its extension; the extension is sent as the
                // suffix the client stores the document under.
                String name = doc.getName();
                int dot = name.lastIndexOf('.');
                out.writeByte(68);
                Serializer.writeVarLong(poolId, out);
                Serializer.writeString(dot > 0 ? name.substring(0, dot) : name, out);
                Serializer.writeString(dot > 0 ? name.substring(dot + 1) : "", out);
                Serializer.writeVarLong(updateKey, out);
                Serializer.writeVarLong(0, out);
                Serializer.writeVarLong(content.length, out);
                for (int off = 0; off < content.length; off += 4096) {
                    int len = Math.min(4096, content.length - off);
                    Serializer.writeVarInt(len, out);
                    out.write(content, off, len);
                }
                Serializer.writeVarInt(-1, out);
                out.writeByte(69);
            }
            tracker.put(poolId, Math.max(from, keys.size()));
        }
    }

    private static void write(File f, byte[] data) throws IOException {
        f.getParentFile().mkdirs();
        try (FileOutputStream o = new FileOutputStream(f)) {
            if (data != null) o.write(data);
        }
    }
}
