package app.migrate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import app.codec2.Codec;
import app.core.DeflateCompressionCodec;
import app.core2.ZenlaroClientProxy;
import app.crypto.Cipher;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import app.database.SqliteDataAccess;
import app.db.AssetDatabaseContext;
import app.events3.EventOptions;
import app.logging.Serializer;
import app.model.Answer;
import app.model.QuestionRestriction;
import app.model.SynevelRecord;
import app.model.ValidationRule;
import app.model.VariableRecord;
import app.record.ChunkedRecord;
import app.record.SizedRecord;
import app.record.TaggedRecord;
import app.run.AppSession;
import app.storage.AppDataStore;
import app.store4.CachedRecordStore;
import app.synevel.Question;
import app.synevel.Synevel;
import app.util.DataHolder;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.SyncServer;

/**
 * Start-up upgrades an older store to V16 before it opens the live store (MigrationRunner, with
 * the stores UpgradeProvider looks up by level).
 */
@RunWith(RobolectricTestRunner.class)
public class MigrationTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void stop() {
        SyncServer.stop();
    }

    private static final Codec CODEC = new DeflateCompressionCodec();

    private static EventOptions options() {
        return new EventOptions(null, null, false, false, false, 0, false, false, false, false,
                false, false, false, (byte) 0, null, false, false);
    }

    private static CachedRecordStore launch(File data) throws Exception {
        AppSession.launch(SyncServer.start(data, 0));
        return ZenlaroClientProxy.getInstance().getHostActivity().getStartupDelegate().getManagerFactory().getDataAccess();
    }

    /** A V15 store as the V15 client left it: a setting, a synevel with a question, data and replies. */
    private static void writeV15Store(AssetDatabaseContext context) throws Exception {
        SqliteDataAccess v15 = new SqliteDataAccess(context, options(), CODEC, null, null);
        v15.open();
        v15.beginTransaction();
        v15.setString(13, "Depot 4");
        app.model.ErrorRecord error = new app.model.ErrorRecord();
        error.setCode((short) 12);
        v15.getRoot().writeEntry(error);
        SynevelRecord synevel = new SynevelRecord() {{
            moduleId = 7; count = 1; version = 1; head = "Stock".getBytes("UTF-8");
            entries = new byte[0][]; entryMeta = new byte[0][]; stamps = new long[0]; names = new String[0];
            offsets = new long[0]; keys = new String[0]; keyA = new byte[0][]; keyB = new byte[0][];
            encode(CODEC);
        }};
        v15.openSession(synevel).writeEntry(new app.model.Question() {{
            questionNumber = 1; title = "Shelf count"; ownerId = new byte[0]; options = new DataHolder[0]; answers = new Answer[0];
            restrictions = new QuestionRestriction[0]; validations = new ValidationRule[0];
            serialize(CODEC, new Cipher(0, null), new byte[0]);
        }});
        v15.openRecord("stock").closeFile(new TaggedRecord("shelves", (short) 0, 5L, new byte[] {2}));
        v15.openNamed("depot").attach(new VariableRecord("user", "anna".getBytes("UTF-8")));
        v15.openHandle(new SizedRecord(7, 3, (short) 1, (short) 0, (short) 1, (short) 1, (short) 0, (byte) 1, new byte[] {1}))
                .replaceItem(new ChunkedRecord((short) 1, (short) 1, 0, new byte[0][], new byte[0], null, new byte[] {9}));
        v15.flushAll();
        v15.reset();
    }

    @Test
    public void v15StoreIsMigratedAtStartUp() throws Exception {
        AssetDatabaseContext context = new AssetDatabaseContext(RuntimeEnvironment.getApplication());
        writeV15Store(context);
        CachedRecordStore store = launch(tmp.newFolder("sync"));
        assertEquals("Depot 4", store.getString(13, null));
        assertEquals(12, store.getTrees().readAllErrors()[0].getCode());
        assertEquals(7, store.getIndexEntry(7).getSynevel().getMuid());
        Question question = store.getIndexEntry(7).getQuestion((short) 1);
        question.deserialize(CODEC, new Cipher(0, null), new byte[0]);
        assertEquals("Shelf count", question.getTitle());
        assertEquals(2, store.openFile("stock").open("shelves").getBody()[0]);
        assertEquals("anna", new String(store.openTree("depot").getVariable("user").getValue(), "UTF-8"));
        assertEquals(1, store.getRange(7, 3).getQuestions().length);
        assertFalse(context.getDatabasePath("data_V15TS.db").exists());
        // the migration message's theme colours its own style: the shared default style stays black
        assertEquals(0xFF000000, app.model2.Color2.OPAQUE_DEFAULT.getColor());
    }

    /** The V14 stored form of a record: its fields one after another, compressed. */
    private static byte[] v14Record(Object... fields) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (Object field : fields) {
            if (field instanceof Short) Serializer.writeShort((Short) field, out);
            else if (field instanceof Boolean) Serializer.writeBool((Boolean) field, out);
            else if (field instanceof Byte) Serializer.writeTypeTag((Byte) field, out);
            else Serializer.writeByteArray((byte[]) field, out);
        }
        return CODEC.decode(bytes.toByteArray());
    }

    /** The V14 stores only read: the test writes their rows as the V14 client did. */
    @Test
    public void v14StoreIsMigratedThroughV15AtStartUp() throws Exception {
        AssetDatabaseContext context = new AssetDatabaseContext(RuntimeEnvironment.getApplication());
        AppDataStore v14 = new AppDataStore(context, options(), CODEC, null, null);
        v14.open();
        v14.close();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(((File) v14.readRecord("TS.db")).getPath(), null, 0);
        ContentValues row = new ContentValues();
        row.put("propertyId", 13);
        row.put("value", CODEC.decode(Serializer.stringToBytes("Depot 4")));
        db.insert("Property", null, row);
        row = new ContentValues();
        row.put("containerName", "shelves");
        row.put("namespace", "stock");
        row.put("uploadPrio", 0);
        row.put("creationTimestamp", 5L);
        row.put("compressedData", new byte[] {2});
        row.put("compressedDataChunkNum", 0);
        db.insert("DataContainer", null, row);
        row = new ContentValues();
        row.put("variableName", "user");
        row.put("namespace", "depot");
        row.put("data", "anna".getBytes("UTF-8"));
        row.put("dataChunkNum", 0);
        db.insert("GlobalVariable", null, row);
        row = new ContentValues();
        row.put("synevelUID", 7);
        row.put("synevelCount", 1);
        row.put("flag", 0);
        short n = 0;
        byte b = 0;
        // version, flag, counts, title "Stock", no blocks, cipher type 0, no texts, ids or labels
        row.put("compressedData", v14Record((short) 1, false, n, n, "Stock".getBytes("UTF-8"), n, b, b, null, b,
                null, null, false, b, null, false, null, null, null, null, null, null, null, null, n, null, b, null, b,
                false, b));
        db.insert("Synevel", null, row);
        db.close();

        CachedRecordStore store = launch(tmp.newFolder("sync"));
        assertEquals("Depot 4", store.getString(13, null));
        assertEquals(2, store.openFile("stock").open("shelves").getBody()[0]);
        assertEquals("anna", new String(store.openTree("depot").getVariable("user").getValue(), "UTF-8"));
        Synevel synevel = store.getIndexEntry(7).getSynevel();
        synevel.decodeData(CODEC, false);
        assertEquals("Stock", new String(synevel.getLabel(), "UTF-8"));
        assertFalse(context.getDatabasePath("data_V14TS.db").exists());
        assertFalse(context.getDatabasePath("data_V15TS.db").exists());
    }
}
