package app.masterdata.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.core.DeflateCompressionCodec;
import app.crypto.Cipher;
import app.events3.EventOptions;
import app.logging.Serializer;
import app.store4.Database;
import app.synevel.MasterdataCBO;
import dradavex.DradaVex;
import dradavex.ResultOptions;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Master data as a sync delivers it (command 60) is found by the filters scripts query with. */
@RunWith(RobolectricTestRunner.class)
public class MasterdataQueryTest {

    private final DeflateCompressionCodec codec = new DeflateCompressionCodec();

    /** One record in the download form, with encryption type 0. */
    private MasterdataCBO received(String key, String city, String payload) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        Serializer.writeString("customers", out);
        Serializer.writeString(key, out);
        Serializer.writeString(city, out);
        Serializer.writeString(null, out);
        Serializer.writeString(null, out);
        Serializer.writeNullableLong(null, out);
        Serializer.writeNullableLong(null, out);
        Serializer.writeNullableLong(null, out);
        Serializer.writeString(key.toUpperCase(), out);
        out.writeByte(0);
        Serializer.writeByteArray(null, out);
        Serializer.writeByteArray(null, out);
        Serializer.writeByteArray(codec.decode(Serializer.serialize(payload)), out);
        MasterdataCBO md = new MasterdataCBO(7L);
        md.readFrom(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        md.decryptFields(new Cipher(0, null), true);
        return md;
    }

    @Test
    public void downloadedRecordsAreFoundByFilter() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        EventOptions options = new EventOptions(null, null, false, false, false, 0, false, false, false, false,
                false, false, false, (byte) 0, null, false, false);
        SqliteStorage store = new SqliteStorage(context, options, codec, null, null, null);
        store.openDatabases();
        Database md = store.getSequences();
        md.beginTransaction();
        md.insertMasterdata(received("c1", "Berlin", "Main street 1"));
        md.insertMasterdata(received("c2", "Hamburg", "Harbour road 5"));
        md.commit();

        Hashtable condition = new Hashtable();
        condition.put("col", "filter1");
        condition.put("op", "eq");
        condition.put("val", "Berlin");
        Hashtable result = new Hashtable();
        result.put("result", "all");
        Hashtable found = (Hashtable) md.query(7L, "customers", new DradaVex(condition), new ResultOptions(result));

        assertEquals(1, found.size());
        assertTrue(found.containsKey("c1"));
        MasterdataCBO c1 = (MasterdataCBO) found.get("c1");
        assertEquals("C1", c1.getDescription());
        c1.resolvePayload(codec, new Cipher(0, null));
        assertEquals("Main street 1", c1.getPayload());
        store.flush();
    }
}
