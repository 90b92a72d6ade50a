package app.customization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.core2.ZenlaroClientProxy;
import app.form3.PositionFactory;
import app.manager.ManagerFactory;
import app.model2.Color2;
import app.run.AppSession;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.SyncServer;

/**
 * Customizing ids sent by the server (CustomizationManager.setProperty, as a script sends them)
 * reach the text styles the menus and question screens draw with (PositionFactory).
 */
@RunWith(RobolectricTestRunner.class)
public class CustomizingStylesTest {

    @After
    public void stop() {
        SyncServer.stop();
    }

    /** The shown texts of a window, as their views. */
    private static void collect(View view, List<TextView> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().trim().length() > 0) {
            texts.add((TextView) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    @Test
    public void customizedColoursAndFontsReachTheStyles() throws Exception {
        AppSession session = AppSession.launch(SyncServer.start(new File("stubs/sample-sync"), 0));
        // the first screen draws its texts at the default text scale
        List<TextView> texts = new ArrayList<>();
        collect(session.activity().getWindow().getDecorView(), texts);
        assertTrue(texts.size() > 0);
        for (TextView text : texts) {
            assertTrue(text.getText().toString(), text.getTextSize() > 0);
        }
        ManagerFactory factory = ZenlaroClientProxy.getInstance().getHostActivity().getStartupDelegate().getManagerFactory();
        CustomizationManager customizing = factory.getCustomizationManager();

        // main menu subtitles (id 531) and the footer buttons' text (id 588)
        customizing.setProperty((short) 531, null, "#123456");
        customizing.setProperty((short) 588, null, "#654321");
        assertEquals(0x123456, PositionFactory.createFromZoneAlt(factory).getColor() & 0xFFFFFF);
        Color2 footer = PositionFactory.createBoundsFromDefaults(null, null, null, factory.getOptionStore(),
                customizing, factory.getPlatform().getProfile());
        assertEquals(0x654321, footer.getColor() & 0xFFFFFF);

        // an answer label without its own font takes the label font size (1048) and style (1049)
        customizing.setProperty((short) 1048, null, Long.valueOf(2));
        customizing.setProperty((short) 1049, null, Long.valueOf(1));
        Color2 label = PositionFactory.createPlacement(null, factory.getOptionStore(), customizing,
                factory.getPlatform().getProfile());
        assertEquals(2, label.getFontSize());
        assertEquals(1, label.getFontStyle());
    }

    /** Stored gradients of only two entries (18 bytes) keep the others at their defaults, so they save again. */
    @Test
    public void shortStoredGradientsFallBackToDefaults() {
        ColorScheme scheme = new ColorScheme(null, new byte[18], null, false);
        assertEquals(45, scheme.gradientsToBytes().length);
    }
}
