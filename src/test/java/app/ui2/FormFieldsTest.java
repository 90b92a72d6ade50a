package app.ui2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Selection;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;

import app.run.AppSession;
import app.ui.fields.DateField;
import app.ui.fields.FormFieldView;
import app.ui.fields.MultiInputField;
import app.ui.fields.SelectableItemView;
import app.ui.fields.SliderField;
import com.zenlaro.client.android.app.demo.R;
import com.zenlaro.client.android.ui.textitem.widget.TextItemEditText;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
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
        return openForm("name=Delivery\nquestions=1\n"
                + "q1.type=5\nq1.title=Delivery\nq1.answers=1,2,3,4\n"
                + "q1.a1.text=Urgent\nq1.a1.type=11\nq1.a1.value=1\nq1.a1.next=-1\n"
                + "q1.a2.text=Pallets\nq1.a2.type=21\nq1.a2.value=3\nq1.a2.next=-1\n"
                + "q1.a3.text=Level\nq1.a3.type=18\nq1.a3.value=40\nq1.a3.next=-1\n"
                + "q1.a4.text=Date\u00a4\u00a4\u00a4\u00a4N\nq1.a4.type=65\nq1.a4.next=-1\n");
    }

    /** Opens the first question of synevel 200 ("Delivery") as the server defines it. */
    private AppSession openForm(String definition) throws Exception {
        File data = AppSession.writeSynevel(tmp.newFolder("sync"), 200, definition);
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
    /** Share on text selected backwards (the selection's start after its end) shares the selected text. */
    @Test
    public void textSelectedBackwardsIsShared() throws Exception {
        AppSession session = openForm();
        TextItemEditText pallets = find(session.activity().getWindow().getDecorView(), FormFieldView.class).getStepperEditText();
        pallets.setText("123");
        Selection.setSelection(pallets.getText(), 3, 1);
        pallets.onTextContextMenuItem(android.R.id.shareText);
        Intent shared = shadowOf(session.activity()).getNextStartedActivity();
        assertEquals("23", shared.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** A scanned code fills a text field that has no value listener, as a dialog's field is made (ModalDialog2). */
    @Test
    public void aScanFillsATextFieldWithoutAValueListener() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TextItemEditText field = (TextItemEditText) LayoutInflater.from(activity).inflate(R.layout.synevel_screens_textitem_edittext, null);
        activity.setContentView(field);
        field.onResult("4711");
        ShadowLooper.idleMainLooper();
        assertEquals("4711", field.getText().toString());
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

    /**
     * On a tablet a form sharing a page with a message is a grid (FocusManager, circular) whose one
     * group of fields is the form's: TAB in its last field wraps to its first, as DOWN does.
     */
    @Test
    @Config(qualifiers = "w1280dp-h800dp-land")
    public void tabInTheLastFieldOfTheOneGroupWrapsToTheFirst() throws Exception {
        AppSession session = openForm("name=Delivery\nquestions=1,2\n"
                + "q1.type=5\nq1.navigation=1\nq1.layout=1\nq1.title=Delivery\nq1.answers=1,2\n"
                + "q1.a1.text=Pallets\nq1.a1.type=21\nq1.a1.value=3\nq1.a1.next=2\n"
                + "q1.a2.text=Date\u00a4\u00a4\u00a4\u00a4N\nq1.a2.type=65\nq1.a2.next=2\n"
                + "q2.type=0\nq2.navigation=1\nq2.displayMode=1\nq2.layout=1\nq2.text=Note\nq2.answers=1\nq2.a1.text=Seen\nq2.a1.next=-1\n");
        View window = session.activity().getWindow().getDecorView();
        DateField date = find(window, DateField.class);
        date.requestFocus();
        date.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        ShadowLooper.idleMainLooper();
        View first = window.findFocus();
        assertTrue(String.valueOf(first), first != date);
        date.requestFocus();
        date.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_TAB));
        date.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_TAB));
        ShadowLooper.idleMainLooper();
        assertTrue(String.valueOf(window.findFocus()), first.hasFocus());
    }

    /** A key pressed in a field reaches the screen as a press (FocusManager): BACK's press on the stepper leaves the form. */
    @Test
    public void aKeyPressedInAFieldReachesTheScreen() throws Exception {
        AppSession session = openForm();
        View field = find(session.activity().getWindow().getDecorView(), FormFieldView.class).getStepperEditText();
        field.requestFocus();
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        session.waitForSync();
        assertTrue(session.texts().toString(), session.texts().contains("[MAIN_MENU_BUTTON_0]"));
    }

    /**
     * A form with a text, a limited number, a date, a dropdown, a radio, a toggle, a two-part
     * code field and a preset secret one (24), opened from the main menu: its choices show the
     * definition's items, the number out of its limits keeps the form open, and OK sends each
     * field's value.
     */
    @Test
    public void everyFieldOfAFormReachesTheReply() throws Exception {
        File data = AppSession.writeSynevel(tmp.newFolder("sync"), 201, "name=Order\nquestions=1\nq1.type=5\nq1.title=Order\n"
                + "q1.answers=1,2,3,4,5,6,7,8\nq1.a1.text=Customer\u00a4\u00a4\u00a4Name\u00a4N\n"
                + "q1.a2.text=Units\u00a40\u00a450\u00a45\u00a4N\nq1.a2.type=21\nq1.a3.text=Delivery\u00a4\u00a4\u00a4\u00a4N\nq1.a3.type=65\n"
                + "q1.a4.text=Colour\u00a4\u00a4\u00a4Pick\u00a4N\nq1.a4.type=6\nq1.a4.items=R:Red,G:Green\n"
                + "q1.a5.text=Size\u00a4\u00a4\u00a4\u00a4N\nq1.a5.type=38\nq1.a5.items=S:Small,L:Large\n"
                + "q1.a6.text=Urgent\u00a4\u00a4\u00a4\u00a4N\nq1.a6.type=60\nq1.a7.text=Code\u00a42\u00a43,3\u00a4\u00a4N\nq1.a7.type=23\n"
                + "q1.a8.text=Pin\u00a42\u00a42,2\u00a4\u00a4N\nq1.a8.type=24\nq1.a8.value=12\u00a434\n");
        AppSession session = AppSession.launch(SyncServer.start(data, 0));
        session.back();
        session.waitForSync();
        session.tap("Order");
        View window = session.activity().getWindow().getDecorView();
        List<View> all = new ArrayList<>();
        views(window, all);
        TextView name = null;
        for (View view : all) {
            if (view instanceof TextView && "Name".equals(String.valueOf(((TextView) view).getHint()))) {
                name = (TextView) view;
            }
        }
        name.setText("ACME");
        // the label is the text's first part
        assertTrue(session.texts().toString(), session.texts().contains("Units") && !session.texts().toString().contains("\u00a4"));
        find(window, FormFieldView.class).getStepperEditText().setText("99");
        session.tap("[FB_RB]");
        assertTrue(session.texts().toString(), session.texts().contains("Invalid value"));
        // the message is coloured on a copy of the shared style
        assertEquals(0xFF000000, app.model2.Color2.OPAQUE_ALT.getColor());
        find(window, FormFieldView.class).getStepperEditText().setText("20");
        session.tap("Delivery");
        session.tap("OK");
        session.tap("Pick");
        session.tap("Green");
        session.tap("Large");
        session.tap("Urgent");
        MultiInputField code = find(window, MultiInputField.class);
        // a code's boxes hand on their value when the focus leaves them
        for (int i = 0; i < 2; i++) {
            code.getInputBoxes().get(i).requestFocus();
            code.getInputBoxes().get(i).setText(i == 0 ? "AB1" : "CD2");
            ShadowLooper.idleMainLooper();
        }
        name.requestFocus();
        ShadowLooper.idleMainLooper();
        session.tap("[FB_RB]");
        // the errors the client uploads are printed by the stand-in
        PrintStream stderr = System.err;
        ByteArrayOutputStream errors = new ByteArrayOutputStream();
        System.setErr(new PrintStream(errors, true));
        try {
            session.tap("[MAIN_MENU_BUTTON_0]");
            session.waitForSync();
        } finally {
            System.setErr(stderr);
        }
        // the date field, empty when the form was built, is no error
        assertTrue(errors.toString(), !errors.toString().contains("ISO 8601"));
        String reply = new String(Files.readAllBytes(new File(data, "replies/201-1.txt").toPath()), StandardCharsets.UTF_8);
        String[] values = {"ACME", "20", "" + Calendar.getInstance().get(Calendar.YEAR), "G", "L", "X", "AB1\u00a4CD2", "12\u00a434"};
        for (int i = 0; i < values.length; i++) {
            assertTrue(reply, reply.contains("answer=" + (i + 1) + " value= content= text=" + values[i]));
        }
    }
}
