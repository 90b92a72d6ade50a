package app.sidebar;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.core2.ZenlaroClientProxy;
import app.run.AppSession;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import server.SyncServer;

/**
 * On a tablet in landscape, the setting "show side navigation" puts the menu's folder tree left of
 * the main menu; a tap on a folder opens it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class SideMenuTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void stop() {
        SyncServer.stop();
    }

    private static SideBar find(View view) {
        if (view instanceof SideBar) {
            return (SideBar) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                SideBar found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static View row(View view, String text, List<String> texts) {
        View hit = null;
        if (view instanceof TextView) {
            texts.add(String.valueOf(((TextView) view).getText()));
            if (((TextView) view).getText().toString().startsWith(text)) {
                hit = view;
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = row(((ViewGroup) view).getChildAt(i), text, texts);
                hit = hit != null ? hit : found;
            }
        }
        return hit;
    }

    @Test
    public void theSideMenuShowsAndOpensTheMenuFolders() throws Exception {
        File data = tmp.newFolder("sync");
        // the synevel brings the customizing main title (id 501, "Main menu"), the tree's root row
        AppSession.writeSynevel(data, 200, "name=Count pallets\nmenu=Stock\nquestions=1\n"
                + "receiveScript=3e06f50308094d61696e206d656e7500\n"
                + "q1.type=3\nq1.title=Pallets\nq1.answers=1\nq1.a1.text=Count\nq1.a1.next=-1\n");
        Files.copy(new File("stubs/sample-sync/users").toPath(), new File(data, "users").toPath());
        Files.copy(new File("stubs/sample-sync/users/jdoe.properties").toPath(), new File(data, "users/jdoe.properties").toPath());
        AppSession session = AppSession.launch(SyncServer.start(data, 0));
        // the options screen's "show side navigation" (option 13; offered from edition 2 on)
        ZenlaroClientProxy.getInstance().getHostActivity().getStartupDelegate().getManagerFactory().getOptionStore()
                .setSideNavEnabled(true);
        session.back();
        session.waitForSync();

        SideBar side = find(session.activity().getWindow().getDecorView());
        assertTrue(side != null && side.isShown());
        List<String> shown = new ArrayList<>();
        View folder = row(side, "Stock", shown);
        assertTrue(shown.toString(), folder != null);
        assertTrue(shown.toString(), shown.contains("Main menu"));
        // the rows' text (customizing 517) stands out from the side bar's background (the frame's, 502)
        assertTrue(((TextView) folder).getCurrentTextColor() != ((ColorDrawable) side.getBackground()).getColor());
        assertFalse(session.texts().contains("Count pallets"));
        session.tap(((TextView) folder).getText().toString());
        session.waitForSync();
        assertTrue(session.texts().contains("Count pallets"));
    }
}
