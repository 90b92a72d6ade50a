package app.run;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import server.SyncServer;

/**
 * A question's validation whose condition holds stops the page on OK: sample 101 with a warning
 * on its first question shows the warning's text in a dialog, and confirming it goes on to the
 * next question.
 */
@RunWith(RobolectricTestRunner.class)
public class SynevelValidationTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void aWarningIsShownAndConfirmedBeforeTheNextQuestion() throws Exception {
        File data = tmp.newFolder("sync");
        AppSession.copySample(data);
        // condition 2 > 1 (MEL opcode 32): always true; type 0 is a warning
        try (Writer w = new FileWriter(new File(data, "synevels/101.properties"), true)) {
            w.write("\nq1.validations=1\nq1.v1.cond=2006020601\nq1.v1.text=Check the article number\nq1.v1.type=0\n");
        }
        String url = SyncServer.start(data, 0);
        try {
            AppSession session = AppSession.launch(url);
            session.back();
            session.waitForSync();
            session.tap("Stock check (2 shelves)");
            session.type("4711");
            session.tap("[FB_RB]");
            assertTrue(session.texts().toString(), session.texts().contains("Article number"));
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            TextView message = dialog.findViewById(id(dialog, "ModalDialogText"));
            assertTrue(String.valueOf(message.getText()), "Check the article number".equals(String.valueOf(message.getText())));
            View confirm = dialog.findViewById(id(dialog, "ModalDialogConfirmButton"));
            confirm.performClick();
            session.waitForSync();
            assertTrue(session.texts().toString(), session.texts().contains("Quantity on the shelf"));
        } finally {
            SyncServer.stop();
        }
    }

    private static int id(Dialog dialog, String name) {
        return dialog.getContext().getResources().getIdentifier(name, "id", dialog.getContext().getPackageName());
    }
}
