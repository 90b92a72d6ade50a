package app.run;

import android.app.Dialog;
import android.net.Uri;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import server.SyncServer;

@RunWith(RobolectricTestRunner.class)
public class ScratchTest {
    static void dump(View v, String ind) {
        String t = v instanceof TextView ? " '" + ((TextView) v).getText() + "'" : "";
        System.out.println(ind + v.getClass().getSimpleName() + t + (v.isShown() ? "" : " hidden") + (v.isSelected() ? " sel" : "") + " cd=" + v.getContentDescription());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), ind + " ");
    }
    @Test
    public void scratch() throws Exception {
        String url = SyncServer.start(new File("stubs/sample-sync"), 0);
        try {
            AppSession s = AppSession.launch(url, new Intent(Intent.ACTION_VIEW, Uri.parse("zenlaro://?action=options")));
            s.tap("Proxy settings");
            Dialog d = ShadowDialog.getLatestDialog();
            System.out.println("dialog " + d);
            dump(d.getWindow().getDecorView(), "");
            d.dismiss();
            s.waitForSync();
            s.tap("Hard reset");
            d = ShadowDialog.getLatestDialog();
            System.out.println("dialog " + d);
            dump(d.getWindow().getDecorView(), "");
        } finally {
            SyncServer.stop();
        }
    }
}
