package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.run.AppSession;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import server.SyncServer;

/** The options screen opens a choice row's values in a SelectionDialog; the picked one is the row's value. */
@RunWith(RobolectricTestRunner.class)
public class OptionDialogsTest {

    @After
    public void stop() {
        SyncServer.stop();
    }

    private static TextView find(View view, String text) {
        if (view instanceof TextView && text.equals(String.valueOf(((TextView) view).getText()))) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Picks a value in the open SelectionDialog. */
    private static Dialog pick(AppSession session, String value) throws Exception {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof SelectionDialog);
        assertTrue(dialog.isShowing());
        View row = find(dialog.getWindow().getDecorView(), value);
        while (!row.isClickable()) {
            row = (View) row.getParent();
        }
        row.performClick();
        session.waitForSync();
        return dialog;
    }

    @Test
    public void aChoiceRowsDialogSetsTheRowsValue() throws Exception {
        AppSession session = AppSession.launch(SyncServer.start(new File("stubs/sample-sync"), 0));
        session.back();
        session.waitForSync();
        session.tap("[MAIN_MENU_BUTTON_1]");
        // the footer's back button shows the back text the server's customizing sent (id 536)
        assertTrue(session.texts().contains("Back"));
        session.tap("Mel log outputlevel");

        Dialog dialog = pick(session, "DEBUG");
        assertTrue(!dialog.isShowing());
        List<String> texts = session.texts();
        assertEquals("DEBUG", texts.get(texts.indexOf("Mel log outputlevel") + 1));

        // the log destination is a setting of its own: picking it keeps the level
        session.tap("Mel log destination default");
        pick(session, "Mel log destination file");
        texts = session.texts();
        assertEquals("DEBUG", texts.get(texts.indexOf("Mel log outputlevel") + 1));
        assertEquals("Mel log destination file", texts.get(texts.indexOf("Mel log destination default") + 1));
    }
}
