package app.script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
 * One call of each group of built-in functions, from a script of synevel 101 as the menu runs it:
 * bytes, dates, crypto, connections, master data, containers, images, device and app properties,
 * app control.
 */
@RunWith(RobolectricTestRunner.class)
public class BuiltInsTest {

    private final Mel m = new Mel();

    @After
    public void stop() {
        SyncServer.stop();
    }

    /** The client started on the server at url, past the language question and the first sync. */
    private static ManagerFactory syncedFactory(String url) throws Exception {
        AppSession session = AppSession.launch(url);
        session.back();
        session.waitForSync();
        return ZenlaroClientProxy.getInstance().getHostActivity().getStartupDelegate().getManagerFactory();
    }

    @Test
    public void eachGroupRunsFromAScript() throws Exception {
        String url = SyncServer.start(new java.io.File("stubs/sample-sync"), 0);
        ManagerFactory factory = syncedFactory(url);
        MainMenuRunner runner = new MainMenuRunner(factory, new DataAccessManager(factory, 101, 0, 0, new byte[0][]));

        // bytes: FE 20 as a signed little-endian short (-127): byte 1 holds the sign, bit 7 of it
        assertEquals(0x20FEL, runner.evalToLong(m.num(-127).value(new byte[] {(byte) 0xFE, (byte) 0x20}).bool(true).bool(true).take()));
        // dates: the ISO date of time 0 in New York (-46)
        assertEquals("1969-12-31-05:00", runner.evalToString(m.num(-46).value(0L).text("America/New_York").bool(true).take()));
        // crypto: a field encrypted with the synevel's cipher (-44) decrypts again (-45)
        assertEquals("secret", runner.evalToString(m.num(-45).num(-44).text("secret").take()));
        // connections: an HTTP GET to the server (-51), its response code (291) and body (-54)
        m.num(100).text("c").num(-51).text(url.replace("/sync", "/directions")).text("get").num(10);
        runner.runBytes(m.take());
        Object c = runner.getGlobalVariableValue("c").getValue();
        assertEquals(200L, runner.evalToLong(m.num(291).value(c).take()));
        assertEquals("{\"directionsResult\":[]}", runner.evalToString(m.num(-54).value(c).take()));
        // master data: the entry c1 of pool 7 (-104)
        m.num(100).text("e").num(-104).value(7L).text("c1").num(10);
        runner.runBytes(m.take());
        assertEquals("ACME Ltd", ((Hashtable) runner.getGlobalVariableValue("e").getValue()).get("description"));
        // containers: written (80) and read back (-101)
        runner.runBytes(m.num(80).text("box").text("kept").value(0L).take());
        assertEquals("kept", runner.evalToString(m.num(-101).text("box").take()));
        // images: the size of a PNG (263)
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(3, 2, java.awt.image.BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "png", png);
        m.num(100).text("i").num(263).value(png.toByteArray()).num(10);
        runner.runBytes(m.take());
        assertEquals(3L, ((Number) ((Hashtable) runner.getGlobalVariableValue("i").getValue()).get("width")).longValue());
        // device properties: the model (169, property 0), as the platform's device data holds it
        assertEquals(android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL, runner.evalToString(m.num(169).value(0L).take()));
        // app control: the script switches off the sync command of the main menu (94)
        runner.runBytes(m.num(94).take());
        assertFalse(factory.getOptionStore().isCommandEnabled(0));
    }

    /** A script asks whether a document of pool 3 exists (152): the synced "manual" does, "missing" does not. */
    @Test
    public void documentExistsOnlyWhenStored() throws Exception {
        ManagerFactory factory = syncedFactory(SyncServer.start(new java.io.File("stubs/sample-sync"), 0));
        MainMenuRunner runner = new MainMenuRunner(factory, new DataAccessManager(factory, 101, 0, 0, new byte[0][]));

        assertTrue(runner.evalToBool(m.num(152).value(3L).text("manual").take()));
        assertFalse(runner.evalToBool(m.num(152).value(3L).text("missing").take()));
    }
}
