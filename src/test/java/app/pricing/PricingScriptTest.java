package app.pricing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static app.script.Mel.table;

import app.core2.ZenlaroClientProxy;
import app.data.DataAccessManager;
import app.manager.ManagerFactory;
import app.mel.MainMenuRunner;
import app.run.AppSession;
import app.script.Mel;

import java.util.Hashtable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.SyncServer;

/**
 * Pricing as a synevel's script runs it: the procedure's steps in the session variable mpe_kalsm,
 * created by statement 119, run on a document by expression 122 and removed by statement 123; the
 * condition records come from master data as the sync delivers it.
 */
@RunWith(RobolectricTestRunner.class)
public class PricingScriptTest {

    private final Mel m = new Mel();

    @After
    public void stop() {
        SyncServer.stop();
    }

    private MainMenuRunner runner;

    /** Starts the client, takes the first sync (master-data pool 8 holds the condition records). */
    private void start() throws Exception {
        AppSession session = AppSession.launch(SyncServer.start(new java.io.File("stubs/sample-sync"), 0));
        session.back();
        session.waitForSync();
        ManagerFactory factory = ZenlaroClientProxy.getInstance().getHostActivity().getStartupDelegate().getManagerFactory();
        runner = new MainMenuRunner(factory, new DataAccessManager(factory, 101, 0, 0, new byte[0][]));
    }

    /**
     * Step 10 of procedure P1 takes condition type kschl, whose access sequence reads the condition
     * table of the same name (pool 8) by the position's material; then 119 creates the procedure.
     */
    private void createWithLookup(String kind, String kschl, String table) throws Exception {
        m.setGlobal("mpe_kalsm", table("10", table("KSCHL", kschl)));
        m.setGlobal("mpe_kschl", table(kschl, table("KSCHL", kschl, "KOZGF", table)));
        m.setGlobal("mpe_kozgf", table(table, table("10", table("KOTAB", table))));
        m.setGlobal("mpe_kozgffield", table(table, table("10", table("1", table("QUSTR", "KOMP", "QUFNA", "MATNR", "ZIFNA", "MATNR")))));
        m.setGlobal("mpe_tabkeyinfo", table(table, table("MATNR", table("LENG", 18L))));
        m.num(119).text(kind).text("10").text("P1").value(table()).value(table(kschl, 8L)).value(table()).value(table()).num(0);
        runner.runBytes(m.take());
    }

    /** 122: runs procedure kind/10/P1 on document D1 (doc, pos and sub passed as variables, -110). */
    private boolean run(String kind, Object[] doc, Object[] pos) throws Exception {
        return run(kind, doc, pos, table());
    }

    private boolean run(String kind, Object[] doc, Object[] pos, Object[] params) throws Exception {
        m.setGlobal("doc", table(doc)).setGlobal("pos", table(pos)).setGlobal("sub", table());
        runner.runBytes(m.take());
        m.num(122).text("D1").text(kind).text("10").text("P1").num(-110).text("doc").num(-110).text("pos")
                .num(-110).text("sub").value(params);
        return runner.evalToBool(m.take());
    }

    private Hashtable global(String name, String key) {
        Hashtable t = (Hashtable) runner.getGlobalVariableValue(name).getValue();
        return key == null ? t : (Hashtable) t.get(key);
    }

    private static Object[] item(String material, long quantity, Object... more) {
        Object[] item = java.util.Arrays.copyOf(table("MATNR", material, "MGAME", quantity, "VRKME", "ST", "PRSDT", "20260101"), 8 + more.length);
        System.arraycopy(more, 0, item, 8, more.length);
        return item;
    }

    @Test
    public void conditionPricingFindsTheRecordOfTheMaterialInMasterData() throws Exception {
        start();
        createWithLookup("A", "PR00", "A004");
        assertTrue(run("A", table(), table("10", item("M-100", 4L), "20", item("M-200", 4L))));
        // KRECH 12: quantity 4 x KBETR 2.5; M-200 has no condition record
        assertEquals(10.0, ((Number) global("pos", "10").get("NETWR")).doubleValue(), 0.0);
        assertNull(global("pos", "20").get("NETWR"));

        // 123 removes the procedure: running it again fails
        m.num(123).text("A").text("10").text("P1");
        runner.runBytes(m.take());
        try {
            run("A", table(), table("10", item("M-100", 4L)));
            fail();
        } catch (Exception expected) {
        }
    }

    @Test
    public void aHierarchicalAccessTakesTheCustomersOwnRecordBeforeTheGeneralOne() throws Exception {
        start();
        // table A005 by customer, a hierarchy field (a record with it blank serves any customer), and material
        m.setGlobal("mpe_kalsm", table("10", table("KSCHL", "PR01")));
        m.setGlobal("mpe_kschl", table("PR01", table("KSCHL", "PR01", "KOZGF", "H1")));
        m.setGlobal("mpe_kozgf", table("H1", table("10", table("KOTAB", "A005", "KOZGF", "H1", "KOLNR", "10", "HIERARCHICAL", true))));
        m.setGlobal("mpe_kozgffield", table("H1", table("10", table(
                "1", table("QUSTR", "KOMP", "QUFNA", "KUNNR", "ZIFNA", "KUNNR", "FSTST", "A", "MBWRT", 1L),
                "2", table("QUSTR", "KOMP", "QUFNA", "MATNR", "ZIFNA", "MATNR")))));
        m.setGlobal("mpe_tabkeyinfo", table("A005", table("KUNNR", table("LENG", 2L), "MATNR", table("LENG", 18L))));
        m.num(119).text("A").text("10").text("P1").value(table()).value(table("PR01", 8L)).value(table()).value(table()).num(0);
        runner.runBytes(m.take());
        assertTrue(run("A", table(), table("10", item("M-100", 4L, "KUNNR", "C1"), "20", item("M-100", 4L, "KUNNR", "C2"))));
        // C1's own price 2, the general price 3 for C2
        assertEquals(8.0, ((Number) global("pos", "10").get("NETWR")).doubleValue(), 0.0);
        assertEquals(12.0, ((Number) global("pos", "20").get("NETWR")).doubleValue(), 0.0);
    }

    @Test
    public void campaignsFreeGoodsAndConditionChecksReadTheirRecords() throws Exception {
        start();
        // campaigns: the position gets the ids of its records, the document the campaigns' texts
        createWithLookup("3", "CA01", "A900");
        assertTrue(run("3", table(), table("10", item("M-100", 1L))));
        assertEquals("C7;", global("pos", "10").get("CMPGN_ID"));
        assertEquals("Spring sale", ((Hashtable) global("doc", "CMPGN_ID").get("C7")).get("TEXT"));

        // free goods: 1 per 10 ordered, from 10 on, on a new sub-position
        createWithLookup("N", "NA00", "A950");
        assertTrue(run("N", table(), table("10", item("M-100", 25L), "20", item("M-100", 5L))));
        Hashtable free = global("pos", "21");
        assertEquals("10", free.get("UEPOS"));
        assertEquals(2.0, ((Number) free.get("MGAME")).doubleValue(), 0.0);
        assertEquals(3, global("pos", null).size());

        // condition check on export (KALAU = P1): a position with a condition record is blocked
        createWithLookup("G", "PR00", "A004");
        assertTrue(run("G", table("KALAU", "P1"), table("10", item("M-100", 1L), "20", item("M-200", 1L))));
        assertEquals(Boolean.FALSE, global("pos", "10").get("PRSOK"));
        assertEquals(Boolean.TRUE, global("pos", "20").get("PRSOK"));
        assertEquals(Boolean.TRUE, runner.getGlobalVariableValue("mpe_error").getValue());
        // on import (KALLI = P1) a step blocks where the table has import records (filter1) but
        // none for the position
        assertTrue(run("G", table("KALLI", "P1"), table("10", item("M-100", 1L), "20", item("M-200", 1L))));
        assertEquals(Boolean.TRUE, global("pos", "10").get("PRSOK"));
        assertEquals(Boolean.FALSE, global("pos", "20").get("PRSOK"));
    }

    @Test
    public void twoStepsGivingTheSameFreeGoodsFillOneSubPosition() throws Exception {
        start();
        createWithLookup("N", "NA00", "A950");
        // steps 10 and 20 both take NA00: 2 free per step, on the one sub-position of M-100/ST
        m.setGlobal("mpe_kalsm", table("10", table("KSCHL", "NA00"), "20", table("KSCHL", "NA00")));
        m.num(119).text("N").text("10").text("P1").value(table()).value(table("NA00", 8L)).value(table()).value(table()).num(0);
        runner.runBytes(m.take());
        assertTrue(run("N", table(), table("10", item("M-100", 25L))));
        Hashtable positions = global("pos", null);
        assertEquals(2, positions.size());
        positions.remove("10");
        Hashtable free = (Hashtable) positions.elements().nextElement();
        assertEquals(4.0, ((Number) free.get("MGAME")).doubleValue(), 0.0);
    }

    @Test
    public void aConditionsValueFormulaIsAScriptFunctionAndGoesToTheNetValue() throws Exception {
        start();

        // value formula 900: function (step, record) of script 101 returning record.KAWRT * 3
        m.num(2).num(0).num(101).num(19).num(22).num(14).num(2).num(1).text("KAWRT").num(0).value(3L);
        byte[] formula = m.take();
        // step 10: condition type PR00 (calculation type 16, the quantity) with value formula 900
        m.setGlobal("mpe_kalsm", table("10", table("KSCHL", "PR00", "KOFRM", "900")));
        m.setGlobal("mpe_kschl", table("PR00", table("KSCHL", "PR00", "KRECH", 16L)));
        m.setGlobal("mpe_formkofrm", table("900", formula));
        // 119: create the procedure A/10/P1
        m.num(119).text("A").text("10").text("P1").value(table()).value(table()).value(table()).value(table()).num(0);
        runner.runBytes(m.take());

        assertTrue(run("A", table(), table("10", table("MGAME", 4L))));
        assertEquals(12.0, ((Number) global("pos", "10").get("NETWR")).doubleValue(), 0.0);

        // a run that fails logs its error, at the most verbose level too (10, printed)
        m.setGlobal("mpe_kschl", table("PR00", table("KSCHL", "PR00", "KRECH", 99L)));
        m.num(119).text("A").text("10").text("P1").value(table()).value(table()).value(table()).value(table()).num(0);
        runner.runBytes(m.take());
        java.io.PrintStream out = System.out;
        java.io.ByteArrayOutputStream printed = new java.io.ByteArrayOutputStream();
        System.setOut(new java.io.PrintStream(printed, true));
        try {
            assertFalse(run("A", table(), table("10", table("MGAME", 4L)), table("LOG_LEVEL", 10L, "LOG_TO_FILE", true)));
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString(), printed.toString().contains("Calculation type 99"));
    }
}
