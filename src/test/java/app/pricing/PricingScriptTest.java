package app.pricing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.core2.ZenlaroClientProxy;
import app.data.DataAccessManager;
import app.manager.ManagerFactory;
import app.mel.MainMenuRunner;
import app.run.AppSession;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.SyncServer;

/**
 * Pricing as a synevel's script runs it: the procedure's steps in the session variable mpe_kalsm,
 * created by statement 119 and run on a document by expression 122.
 */
@RunWith(RobolectricTestRunner.class)
public class PricingScriptTest {

    private final ByteArrayOutputStream code = new ByteArrayOutputStream();

    @After
    public void stop() {
        SyncServer.stop();
    }

    /** An opcode or a long, as a signed LEB128 number. */
    private PricingScriptTest num(long v) {
        while (true) {
            int b = (int) (v & 0x7f);
            v >>= 7;
            if ((v == 0 && (b & 0x40) == 0) || (v == -1 && (b & 0x40) != 0)) {
                code.write(b);
                return this;
            }
            code.write(b | 0x80);
        }
    }

    private PricingScriptTest text(String s) {
        byte[] b = s.getBytes();
        num(8).num(b.length);
        code.write(b, 0, b.length);
        return this;
    }

    private byte[] take() {
        byte[] b = code.toByteArray();
        code.reset();
        return b;
    }

    /** A literal: text (8), long (6), bytes (18) or table (9, its pairs each after a 1, then 0). */
    private PricingScriptTest value(Object v) {
        if (v instanceof String) return text((String) v);
        if (v instanceof Number) return num(6).num(((Number) v).longValue());
        if (v instanceof byte[]) {
            byte[] b = (byte[]) v;
            num(18).num(b.length);
            code.write(b, 0, b.length);
            return this;
        }
        num(9);
        Object[] pairs = (Object[]) v;
        for (int i = 0; i < pairs.length; i += 2) num(1).value(pairs[i]).num(1).value(pairs[i + 1]);
        return num(0);
    }

    private static Object[] table(Object... pairs) {
        return pairs;
    }

    /** Statement 100: the global variable name = value, in no namespace (10, null). */
    private PricingScriptTest setGlobal(String name, Object v) {
        return num(100).text(name).value(v).num(10);
    }

    @Test
    public void aConditionsValueFormulaIsAScriptFunctionAndGoesToTheNetValue() throws Exception {
        AppSession session = AppSession.launch(SyncServer.start(new java.io.File("stubs/sample-sync"), 0));
        session.back();
        session.waitForSync();
        ManagerFactory factory = ZenlaroClientProxy.getInstance().getHostActivity().getClientSession().getManagerFactory();
        MainMenuRunner runner = new MainMenuRunner(factory, new DataAccessManager(factory, 101, 0, 0, new byte[0][]));

        // value formula 900: function (step, record) of script 101 returning record.KAWRT * 3
        num(2).num(0).num(101).num(19).num(22).num(14).num(2).num(1).text("KAWRT").num(0).value(3L);
        byte[] formula = take();
        // step 10: condition type PR00 (calculation type 16, the quantity) with value formula 900
        setGlobal("mpe_kalsm", table("10", table("KSCHL", "PR00", "KOFRM", "900")));
        setGlobal("mpe_kschl", table("PR00", table("KSCHL", "PR00", "KRECH", 16L)));
        setGlobal("mpe_formkofrm", table("900", formula));
        setGlobal("pos", table("10", table("MGAME", 4L)));
        setGlobal("doc", table());
        setGlobal("sub", table());
        // 119: create the procedure A/10/P1
        num(119).text("A").text("10").text("P1").value(table()).value(table()).value(table()).value(table()).num(0);
        runner.runBytes(take());

        // 122: run it on document D1 (doc, pos and sub passed as variables, -110)
        num(122).text("D1").text("A").text("10").text("P1").num(-110).text("doc").num(-110).text("pos")
                .num(-110).text("sub").value(table());
        assertTrue(runner.evalToBool(take()));
        Hashtable item = (Hashtable) ((Hashtable) runner.getGlobalVariableValue2("pos").getValue()).get("10");
        assertEquals(item.toString(), 12.0, ((Number) item.get("NETWR")).doubleValue(), 0.0);
    }
}
