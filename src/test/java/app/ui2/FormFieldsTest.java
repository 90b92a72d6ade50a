package app.ui2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;

import app.run.AppSession;
import app.ui.fields.DateField;
import app.ui.fields.FormFieldView;
import app.ui.fields.SelectableItemView;
import app.ui.fields.SliderField;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import server.SyncServer;

/** A form question's items become their fields (ItemViewFactory by item type), filled with their values. */
@RunWith(RobolectricTestRunner.class)
public class FormFieldsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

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

    /** Opens the form question of a synevel with a check box, a stepper, a slider and a date field (editable: its fifth text part is N). */
    private AppSession openForm() throws Exception {
        File data = AppSession.writeSynevel(tmp.newFolder("sync"), 200, "name=Delivery\nquestions=1\n"
                + "q1.type=5\nq1.title=Delivery\nq1.answers=1,2,3,4\n"
                + "q1.a1.text=Urgent\nq1.a1.type=11\nq1.a1.value=1\nq1.a1.next=-1\n"
                + "q1.a2.text=Pallets\nq1.a2.type=21\nq1.a2.value=3\nq1.a2.next=-1\n"
                + "q1.a3.text=Level\nq1.a3.type=18\nq1.a3.value=40\nq1.a3.next=-1\n"
                + "q1.a4.text=Date\u00a4\u00a4\u00a4\u00a4N\nq1.a4.type=65\nq1.a4.next=-1\n");
        Files.copy(new File("stubs/sample-sync/users").toPath(), new File(data, "users").toPath());
        Files.copy(new File("stubs/sample-sync/users/jdoe.properties").toPath(), new File(data, "users/jdoe.properties").toPath());
        AppSession session = AppSession.launch(SyncServer.start(data, 0));
        session.back();
        session.waitForSync();
        session.tap("Delivery");
        session.waitForSync();
        return session;
    }

    private static <T> T find(View root, Class<T> type) {
        List<View> all = new ArrayList<>();
        views(root, all);
        for (View view : all) {
            if (type.isInstance(view)) {
                return type.cast(view);
            }
        }
        return null;
    }

    @Test
    public void formItemsBecomeTheirFields() throws Exception {
        AppSession session = openForm();
        View window = session.activity().getWindow().getDecorView();
        SelectableItemView check = find(window, SelectableItemView.class);
        FormFieldView stepper = find(window, FormFieldView.class);
        SliderField slider = find(window, SliderField.class);
        DateField date = find(window, DateField.class);
        // any non-blank value checks the box
        assertTrue(check.isSelected());
        assertEquals("3", stepper.getValue());
        assertEquals("40", slider.getValue());
        assertTrue(date != null && date.isShown());
    }

    /** A tap on the date field opens the date picker; the picked date becomes the field's text. */
    @Test
    public void theDatePickerSetsTheDateField() throws Exception {
        AppSession session = openForm();
        DateField date = find(session.activity().getWindow().getDecorView(), DateField.class);
        date.callOnClick();
        session.activity().getFragmentManager().executePendingTransactions();
        ShadowLooper.idleMainLooper();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(picker.isShowing());
        find(picker.getWindow().getDecorView(), DatePicker.class).updateDate(2026, Calendar.DECEMBER, 24);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(date.getText().toString(), date.getText().toString().contains("24"));
        assertTrue(date.getText().toString(), date.getText().toString().contains("2026"));
    }
    /** The arrow keys move the focus from field to field (FocusManager): down to the date field, and back up. */
    @Test
    public void theArrowKeysMoveBetweenTheFields() throws Exception {
        AppSession session = openForm();
        View window = session.activity().getWindow().getDecorView();
        DateField date = find(window, DateField.class);
        View focused = find(window, FormFieldView.class).getStepperEditText();
        View before = null;
        focused.requestFocus();
        for (int i = 0; i < 4 && !date.hasFocus(); i++) {
            focused.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
            ShadowLooper.idleMainLooper();
            assertTrue(window.findFocus() != focused);
            before = focused;
            focused = window.findFocus();
        }
        assertTrue(date.hasFocus());
        date.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        ShadowLooper.idleMainLooper();
        assertTrue(before.hasFocus());
    }
}
