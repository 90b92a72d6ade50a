package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.core2.BaseSplashActivity;
import app.core2.ZenlaroClientProxy;
import app.data.DataAccessManager;
import app.form3.PositionFactory;
import app.form4.FormItem;
import app.form4.ItemPartition;
import app.manager.ManagerFactory;
import app.radio.MessageToast;
import app.radio.ProgressDialog;
import app.radio.RowListener;
import app.run.AppSession;
import app.state.ScreenBase;
import app.text2.TextCodec;
import app.ui.helpers.ProxyCredentialsDialog;
import app.ui5.SslErrorDialog;
import com.zenlaro.client.android.app.demo.R;
import com.zenlaro.client.android.ui.commons.iconbutton.IconButton;
import com.zenlaro.client.android.ui.footer.FooterBar;
import delegates.ViewDelegate;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import server.SyncServer;

/** The dialogs the client opens: each shows its texts, and its buttons do what the caller asks of them. */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    @After
    public void stop() {
        SyncServer.stop();
    }

    private static void views(View view, List<View> out) {
        out.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                views(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private static <T> List<T> all(View root, Class<T> type) {
        List<View> views = new ArrayList<>();
        views(root, views);
        List<T> found = new ArrayList<>();
        for (View view : views) {
            if (type.isInstance(view) && view.isShown()) {
                found.add(type.cast(view));
            }
        }
        return found;
    }

    private static List<String> texts(Dialog dialog) {
        List<String> texts = new ArrayList<>();
        for (TextView view : all(dialog.getWindow().getDecorView(), TextView.class)) {
            texts.add(String.valueOf(view.getText()));
        }
        return texts;
    }

    private static void idle() throws InterruptedException {
        for (int i = 0; i < 5; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    /** Shows question q of sample synevel 103 as the question screen does (level 9). */
    private static ScreenBase showQuestion(short q) throws Exception {
        BaseSplashActivity host = ZenlaroClientProxy.getInstance().getHostActivity();
        ManagerFactory factory = host.getStartupDelegate().getManagerFactory();
        ScreenBase model = ScreenBase.createScreen(0, false, factory, factory.getPlatform(), null, q,
                new DataAccessManager(factory, 103, 0, 0, new byte[0][]), null);
        model.reloadScreen(false);
        host.controller.scheduleTask(q, 9, model, host.controller.getDispatcher());
        idle();
        return model;
    }

    /** The web link screen asks for proxy credentials, reports an SSL error and shows its loading progress in dialogs of its own. */
    @Test
    public void theWebScreensCredentialAndSslDialogs() throws Exception {
        AppSession session = AppSession.launch(SyncServer.start(new File("stubs/sample-sync"), 0));
        session.back();
        session.waitForSync();
        showQuestion((short) 15);
        WebView web = all(session.activity().getWindow().getDecorView(), WebView.class).get(0);
        WebViewClient client = shadowOf(web).getWebViewClient();

        final List<String> given = new ArrayList<>();
        client.onReceivedHttpAuthRequest(web, new HttpAuthHandler() {
            @Override
            public void proceed(String user, String password) {
                given.add(user + "/" + password);
            }
        }, "proxy.local", "Intranet");
        Dialog credentials = ShadowDialog.getLatestDialog();
        assertTrue(credentials instanceof ProxyCredentialsDialog && credentials.isShowing());
        assertTrue(texts(credentials).toString(), texts(credentials).contains("Proxy username"));
        List<EditText> fields = all(credentials.getWindow().getDecorView(), EditText.class);
        fields.get(0).setText("jdoe");
        fields.get(1).setText("secret");
        TextView ok = (TextView) credentials.findViewById(R.id.ModalDialogConfirmButton);
        assertEquals("OK", String.valueOf(ok.getText()));
        ok.performClick();
        assertEquals("[jdoe/secret]", given.toString());
        assertFalse(credentials.isShowing());

        final boolean[] cancelled = {false};
        client.onReceivedSslError(web, new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        }, new SslError(SslError.SSL_EXPIRED, new SslCertificate("127.0.0.1", "test", "", ""), "https://127.0.0.1/"));
        idle();
        Dialog ssl = ShadowDialog.getLatestDialog();
        assertTrue(ssl instanceof SslErrorDialog && ssl.isShowing());
        assertTrue(texts(ssl).toString(), texts(ssl).contains("Ssl\n\nSsl expired"));
        // without leave to proceed, the only button cancels the page load
        TextView cancel = (TextView) ssl.findViewById(R.id.ModalDialogConfirmButton);
        assertEquals("Cancel", String.valueOf(cancel.getText()));
        cancel.performClick();
        assertTrue(cancelled[0]);
        assertFalse(ssl.isShowing());

        // the page's loading progress: its Cancel stops the load and takes the page away
        Dialog loading = null;
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            loading = shown instanceof ProgressDialog && shown.isShowing() ? shown : loading;
        }
        assertEquals("[Loading page, Cancel]", texts(loading).toString());
        loading.findViewById(R.id.CustomProgressDialogCancelButton).performClick();
        idle();
        assertFalse(loading.isShowing());
        assertFalse(web.isShown());
    }
    /**
     * The client's own messages: a note with one button (a missing password), the progress message
     * of a sync, the rationale for a refused permission (the camera of a photo) and a toast (a
     * table's invalid fields).
     */
    @Test
    public void messagesProgressPermissionAndToast() throws Exception {
        AppSession session = AppSession.launch(SyncServer.start(new File("stubs/sample-sync"), 0));
        session.back();
        session.waitForSync();
        BaseSplashActivity host = ZenlaroClientProxy.getInstance().getHostActivity();
        ManagerFactory factory = host.getStartupDelegate().getManagerFactory();
        TextCodec strings = factory.getResourceProvider();
        ViewDelegate theme = new ViewDelegate(factory.getCustomizationManager(), factory.getOptionStore());

        // as the menu tells of a missing password
        host.controller.notifyUser(factory.getCustomizationManager().getUpdater().getIcon(false), strings.strip("info-title"),
                strings.strip("missing-password"), true, strings.strip("command-ok"), theme);
        idle();
        Dialog note = ShadowDialog.getLatestDialog();
        assertTrue(note instanceof CloseableDialog && note.isShowing());
        assertTrue(texts(note).toString(), texts(note).containsAll(Arrays.asList("Info", strings.strip("missing-password"), "OK")));
        note.findViewById(R.id.ModalDialogConfirmButton).performClick();
        assertFalse(note.isShowing());

        // as a sync shows its progress: no button, closed by the client
        host.controller.showMessage(strings.strip("sync-title"), theme);
        idle();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        assertEquals("[Sync]", texts(progress).toString());
        host.controller.dismissMessageDialog();
        assertFalse(progress.isShowing());

        // the camera refused once: the rationale asks again on OK
        ZenlaroClientProxy.getInstance().requestImageCapture(null);
        ShadowActivity.PermissionsRequest asked = shadowOf(session.activity()).getLastRequestedPermission();
        assertEquals("[" + Manifest.permission.CAMERA + "]", Arrays.toString(asked.requestedPermissions));
        shadowOf(session.activity().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        session.activity().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        idle();
        AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(rationale instanceof PermissionAlertDialog && rationale.isShowing());
        assertEquals("Missing app permission", String.valueOf(shadowOf(rationale).getMessage()));
        assertEquals("Cancel", String.valueOf(rationale.getButton(DialogInterface.BUTTON_NEGATIVE).getText()));
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(shadowOf(session.activity()).getLastRequestedPermission() != asked);
        assertFalse(rationale.isShowing());

        // as a table tells of invalid fields
        MessageToast.showMessage(session.activity(), strings.strip("table-invalid-fields"), PositionFactory.createFromZoneAlt(factory), Toast.LENGTH_LONG);
        Toast toast = ShadowToast.getLatestToast();
        assertTrue(toast instanceof MessageToast);
        assertEquals("Invalid fields", String.valueOf(((TextView) toast.getView().findViewById(R.id.CustomToastText)).getText()));
    }
    /** Footer actions without an icon wait behind the three-dot button, which lists them in a ButtonDialog. */
    @Test
    public void theFootersHiddenActionsOpenAButtonDialog() throws Exception {
        AppSession session = AppSession.launch(SyncServer.start(new File("stubs/sample-sync"), 0));
        session.back();
        session.waitForSync();
        ManagerFactory factory = ZenlaroClientProxy.getInstance().getHostActivity().getStartupDelegate().getManagerFactory();
        ScreenBase model = showQuestion((short) 1);
        FooterBar footer = all(session.activity().getWindow().getDecorView(), FooterBar.class).get(0);
        FormItem call = new FormItem(0, (short) 1, "call", false, (short) 0, 0, (byte) 0, null, "Call the office",
                PositionFactory.createFromZoneAlt(factory), "call", false);
        footer.setActionMenu(new ItemPartition(new FormItem[] {call}, (byte) 2, 1, (byte) 2, false, factory),
                model.getFont(), model.getStyle(), model.isScrollBarEnabled(), model.getListBrush());
        final List<FormItem> picked = new ArrayList<>();
        footer.setActionMenuItemListener(new RowListener() {
            @Override
            public void onRowChanged(FormItem item) {
                picked.add(item);
            }
        });
        for (IconButton threeDots : all(footer, IconButton.class)) {
            if (threeDots.getType() == IconButton.ButtonType.THREEDOT) {
                threeDots.performClick();
            }
        }
        Dialog menu = ShadowDialog.getLatestDialog();
        assertTrue(menu instanceof ButtonDialog && menu.isShowing());
        TextView row = null;
        for (TextView text : all(menu.getWindow().getDecorView(), TextView.class)) {
            row = "Call the office".equals(String.valueOf(text.getText())) ? text : row;
        }
        View item = row;
        while (item.getTag() != call) {
            item = (View) item.getParent();
        }
        item.performClick();
        assertEquals(1, picked.size());
        assertFalse(menu.isShowing());
    }
    /** On an emulator the client starts no further than a warning that can't be passed: its one button ends the client. */
    @Test
    public void anEmulatorGetsTheRootWarningOnly() throws Exception {
        ShadowBuild.setFingerprint("generic/sdk_phone/generic:14/UP1A/1:userdebug/test-keys");
        Robolectric.buildActivity(Class.forName(AppSession.LAUNCHER).asSubclass(android.app.Activity.class)).setup();
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(warning instanceof RootWarningDialog && warning.isShowing());
        assertFalse(shadowOf(warning).isCancelable());
        assertEquals("EXIT", String.valueOf(warning.getButton(DialogInterface.BUTTON_NEGATIVE).getText()));
    }
}
