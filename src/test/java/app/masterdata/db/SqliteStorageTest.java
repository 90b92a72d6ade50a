package app.masterdata.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;

import app.core.DeflateCompressionCodec;
import app.crypto.Cipher;
import app.events3.EventOptions;
import app.logging.Serializer;
import app.store4.ChainStore;
import app.store4.ConnectionStore;
import app.synevel.MasterdataCBO;
import app.synevel.Question;
import app.synevel.Reply;
import app.synevel.ReplyItem;
import app.synevel.ReplySet;
import app.synevel.SessionRecord;
import app.synevel.Synevel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The live store (V16): what a sync and a running synevel write is there after a restart. */
@RunWith(RobolectricTestRunner.class)
public class SqliteStorageTest {

    private final DeflateCompressionCodec codec = new DeflateCompressionCodec();

    private SqliteStorage open() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        EventOptions options = new EventOptions(null, null, false, false, false, 0, false, false, false, false,
                false, false, false, (byte) 0, null, false, false);
        SqliteStorage store = new SqliteStorage(context, options, codec, null, null, null);
        store.openDatabases();
        store.openStore();
        return store;
    }

    private static DataInputStream wire(ByteArrayOutputStream bytes) {
        return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    }

    @Test
    public void synevelRepliesAndMasterdataSurviveReopening() throws Exception {
        SqliteStorage store = open();

        // a synevel and one of its questions, as DownloadSession reads and stores them
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        Serializer.writeVarInt(100, out);
        Serializer.writeVarLong(4711L, out);
        Serializer.writeVarInt(0, out);
        Serializer.writeByteArray(null, out);
        Serializer.writeBool(true, out);
        Serializer.writeByteArray(null, out);
        Serializer.writeByteArray(new byte[] {1, 2, 3}, out);
        Serializer.writeShort((short) 1, out);
        Serializer.writeVarInt(0, out);
        Serializer.writeByteArray(new byte[] {9, 8}, out);
        DataInputStream in = wire(bytes);
        Synevel synevel = new Synevel();
        synevel.readSynevel(in);
        ChainStore entry = store.getEntryStore(synevel);
        entry.replaceQuestion(new Question(in));
        entry.updateAckTimestamp(100, 4711L);
        entry.close();

        // a reply set with one reply, as DataAccessManager stores it
        ReplySet set = new ReplySet(100, 1, (short) 1, (short) -2, (short) 0, (short) 0, (short) 0, (byte) 1,
                new byte[] {5});
        ConnectionStore replies = store.getRecordStore(set);
        Cipher plain = new Cipher(0, null);
        ReplyItem item = new ReplyItem(null, "ACME", "ACME Ltd", new byte[] {7}, plain, new byte[0]);
        replies.insertQuestion(new Reply((short) 0, (short) 0, (short) 1, (short) 0, (short) 0, new Date(0),
                new byte[0][], new ReplyItem[] {item}, codec));

        // a master-data record and its session, as MasterDataDownloader stores them
        store.getSequences().beginTransaction();
        MasterdataCBO md = new MasterdataCBO(7L, "c1");
        md.assignFields("customers", "Berlin", null, null, 10115L, null, null, "ACME Ltd", "Main street 1", codec,
                plain);
        store.getSequences().insertMasterdata(md);
        store.getSequences().insertAck(new SessionRecord(7L, "customers", 0L, 99L, true));
        store.getSequences().commit();

        store.beginTransaction();
        store.flush();

        SqliteStorage again = open();
        ChainStore stored = again.getIndexEntry(100);
        assertNotNull(stored);
        assertEquals(4711L, stored.getSynevel().getKey());
        assertEquals(2, stored.getQuestion((short) 1).getData().length);
        assertNull(stored.getQuestion((short) 2));
        Object[] pending = again.readOptions(0);
        assertEquals(1, pending.length);
        ConnectionStore reopened = again.findRecord(pending[0]);
        assertEquals(100, reopened.getReplySet().getMuid());
        Reply[] stored2 = reopened.getQuestions();
        assertEquals(1, stored2.length);
        assertEquals(1, stored2[0].getQuestionNum());
        MasterdataCBO read = again.getSequences().getMasterdata(7L, "c1");
        read.resolvePayload(codec, plain);
        assertEquals("Main street 1", read.getPayload());
        assertEquals("Berlin", read.getFilter1());
        assertEquals(99L, again.getSequences().getAck(7L, "customers").getEndTime());
        again.flush();
    }

    @Test
    public void largeRepliesOfOneQuestionAreReadBackWhole() throws Exception {
        SqliteStorage store = open();
        ReplySet set = new ReplySet(101, 1, (short) 1, (short) -2, (short) 0, (short) 0, (short) 0, (byte) 1,
                new byte[] {5});
        ConnectionStore replies = store.getRecordStore(set);
        Cipher plain = new Cipher(0, null);
        // two rows of one table question, each larger than one stored chunk
        byte[] photo = new byte[1000000];
        new java.util.Random(1).nextBytes(photo);
        for (byte row = 1; row <= 2; row++) {
            ReplyItem item = new ReplyItem(null, "photo", "photo", photo, plain, new byte[0]);
            replies.insertQuestion(new Reply((short) 0, (short) 0, (short) 3, (short) 0, (short) 0, new Date(0),
                    new byte[][] {{row}}, new ReplyItem[] {item}, codec));
        }

        Reply[] stored = replies.getQuestions();
        assertEquals(2, stored.length);
        assertEquals(2, replies.getQuestionsForNumber((short) 3).length);
        store.flush();
    }
}
