package app.list;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;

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
 * The single and multiple choice questions of the sample visit (synevel 100) list their answers as
 * rows: a tap on a single choice row picks it alone, a tap on a multiple choice row toggles it, and
 * the picks stay when the run comes back to the question.
 */
@RunWith(RobolectricTestRunner.class)
public class SelectionListsTest {

    @After
    public void stop() {
        SyncServer.stop();
    }

    private static void rows(View view, List<SelectionItemView> out) {
        if (view instanceof SelectionItemView && view.isShown()) {
            out.add((SelectionItemView) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                rows(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** The rows' texts, the picked ones marked with "*". */
    private static String checked(AppSession session) {
        List<SelectionItemView> rows = new ArrayList<>();
        rows(session.activity().getWindow().getDecorView(), rows);
        StringBuilder shown = new StringBuilder();
        for (SelectionItemView row : rows) {
            shown.append(row.isSelected() ? "*" : "")
                    .append(row.getSelectionItemTextView().getText()).append(';');
        }
        return shown.toString();
    }

    @Test
    public void singleAndMultipleChoiceRowsKeepTheirPicks() throws Exception {
        AppSession session = AppSession.launch(SyncServer.start(new File("stubs/sample-sync"), 0));
        session.back();
        session.waitForSync();
        session.tap("Customer visit");
        session.type("ACME");
        session.tap("[FB_RB]");

        session.tap("Very satisfied");
        session.tap("Satisfied");
        assertEquals("Very satisfied;*Satisfied;Not satisfied;", checked(session));
        session.tap("[FB_RB]");

        session.tap("Prices");
        session.tap("Delivery");
        assertEquals("*Prices;*Delivery;", checked(session));
        session.tap("Prices");
        assertEquals("Prices;*Delivery;", checked(session));
        session.tap("[FB_RB]");

        session.tap("[FB_LB]");
        assertEquals("Prices;*Delivery;", checked(session));
        session.tap("[FB_LB]");
        assertEquals("Very satisfied;*Satisfied;Not satisfied;", checked(session));
    }
}
