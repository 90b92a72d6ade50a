/*
 * Edits the TransferRequest held by an AccountOption through four labelled text fields and a
 * checkable view. Each label and field pair is shown only when its matching flag on the request is
 * set. The inputs start enabled only for a valid request. Toggling the checkable view later
 * enables or disables all four fields from its value. On OK, every field is read back, written
 * through updateAccount, and the option is reported to the listener.
 */
package app.dialog2;

import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import accessibility.AccessibilityHelper;
import app.model2.Canvas2;
import app.model2.Theme;
import app.model2.ValueSource;
import app.radio.SelectionListener;
import app.ui.fields.SelectableItemView;
import app.ui.helpers.KeyboardHelper;
import app.ui.helpers.ViewStyleHelper;
import app.util.StringUtil;
import com.zenlaro.client.android.ui.commons.edittext.SecureEditText;
import options.AccountOption;
import transfer.TransferRequest;

public class MultiFieldDialog extends BaseDialog implements SelectionListener {

    private final AccountOption item;
    private final EditText primaryField;
    private final EditText secondaryField;
    private final EditText countField;
    private final EditText noteField;
    private final SelectableItemView colorPicker;
    /**
     * Read once from the option in the constructor; only its initial values and flags are used.
     */
    private final TransferRequest fieldData;

    public MultiFieldDialog(AccountOption item, ItemSelectListener listener, Theme theme) {
        super(listener, theme);
        this.item = item;

        this.fieldData = item.getAccount();
        // Initial enabled state for the inputs; onItemSelected may override it later.
        boolean isEnabled = this.fieldData.isValid();

        setupHeader(null, item.getTitle(), true, theme);

        // Host field
        TextView label = new TextView(this.getContext());
        ViewStyleHelper.applyTextStyleDefault(label, theme.getBrush());
        label.setText(item.getCode());
        // The label and its field use the same flag, so they appear and disappear together.
        label.setVisibility(this.fieldData.isUseCache() ? View.VISIBLE : View.GONE);
        this.addContentView(label);

        this.primaryField = new SecureEditText(this.getContext());
        styleEditText(this.primaryField, InputType.TYPE_CLASS_TEXT, theme);
        this.primaryField.setText(this.fieldData.getHost());
        this.primaryField.setEnabled(isEnabled);
        this.primaryField.setVisibility(this.fieldData.isUseCache() ? View.VISIBLE : View.GONE);
        // NEXT moves focus on to the following field; the last field uses DONE instead.
        ViewStyleHelper.setImeAction(this.primaryField, EditorInfo.IME_ACTION_NEXT);
        this.addContentView(this.primaryField);

        // Port field
        label = new TextView(this.getContext());
        ViewStyleHelper.applyTextStyleDefault(label, theme.getBrush());
        label.setText(item.getToken());
        label.setVisibility(this.fieldData.isFollowRedirects() ? View.VISIBLE : View.GONE);
        this.addContentView(label);

        this.countField = new SecureEditText(this.getContext());
        styleEditText(this.countField, InputType.TYPE_CLASS_NUMBER, theme);
        this.countField.setEnabled(isEnabled);
        this.countField.setVisibility(this.fieldData.isFollowRedirects() ? View.VISIBLE : View.GONE);
        ViewStyleHelper.setImeAction(this.countField, EditorInfo.IME_ACTION_NEXT);
        this.addContentView(this.countField);

        int port = this.fieldData.getPort();
        // A port of -1 shows an empty field, and onClick turns an empty field back into -1, so an
        // unset port round-trips unchanged; port 8080 shows as "8080".
        if (port != -1) {
            this.countField.setText(new String("" + port));
        } else {
            this.countField.setText(new String(""));
        }

        // Path field
        label = new TextView(this.getContext());
        ViewStyleHelper.applyTextStyleDefault(label, theme.getBrush());
        label.setText(item.getStamp());
        label.setVisibility(this.fieldData.isKeepAlive() ? View.VISIBLE : View.GONE);
        this.addContentView(label);

        this.secondaryField = new SecureEditText(this.getContext());
        styleEditText(this.secondaryField, InputType.TYPE_CLASS_TEXT, theme);
        this.secondaryField.setText(this.fieldData.getPath());
        // Unlike the other fields, the path field also needs the keep-alive flag to start enabled;
        // onItemSelected later sets it from the checkable value alone.
        this.secondaryField.setEnabled(isEnabled && item.getAccount().isKeepAlive());
        this.secondaryField.setVisibility(this.fieldData.isKeepAlive() ? View.VISIBLE : View.GONE);
        ViewStyleHelper.setImeAction(this.secondaryField, EditorInfo.IME_ACTION_NEXT);
        this.addContentView(this.secondaryField);

        // Password-type referer field
        label = new TextView(this.getContext());
        ViewStyleHelper.applyTextStyleDefault(label, theme.getBrush());
        label.setText(item.getRegion());
        label.setVisibility(this.fieldData.isCompress() ? View.VISIBLE : View.GONE);
        this.addContentView(label);

        this.noteField = new SecureEditText(this.getContext());
        // The password variation masks the typed characters.
        styleEditText(this.noteField, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, theme);
        this.noteField.setText(this.fieldData.getReferer());
        this.noteField.setEnabled(isEnabled);
        this.noteField.setVisibility(this.fieldData.isCompress() ? View.VISIBLE : View.GONE);
        ViewStyleHelper.setImeAction(this.noteField, EditorInfo.IME_ACTION_DONE);
        this.addContentView(this.noteField);

        // Check box selection
        Context context = this.getContext();
        boolean hasKeyboard = KeyboardHelper.needsSoftKeyboard(context);
        this.colorPicker = new SelectableItemView(
                context, hasKeyboard, isEnabled, true, true,
                (byte) 60, (ValueSource) theme.getProvider(), (Canvas2) theme.getMetrics(), null, null, false);
        this.colorPicker.setLabel(item.getVersion(), theme.getBrush(), (byte) 0);
        this.colorPicker.setValueChangeListener(this);
        // Focus is requested on the checkable view, so the dialog opens with it focused rather
        // than a text field.
        this.colorPicker.requestFocus();
        this.colorPicker.requestFocusFromTouch();
        // Shown only when the request's retry flag is set.
        this.colorPicker.setVisibility(this.fieldData.isRetry() ? View.VISIBLE : View.GONE);
        this.addContentView(this.colorPicker);


        String note = item.getNote();
        // The note goes to the footer only when accessibility is on.
        setupFooter(!AccessibilityHelper.isAccessibilityEnabled() ? null : note, item.getLink(), theme);
        if (AccessibilityHelper.isAccessibilityEnabled()) {
            AccessibilityHelper.setAccessible(this.primaryField, true, false);
            AccessibilityHelper.setAccessible(this.countField, true, false);
            AccessibilityHelper.setAccessible(this.secondaryField, true, false);
            AccessibilityHelper.setAccessible(this.noteField, true, false);
        }
    }

    @Override
    public void onClick(View view) {
        // Only a click on the OK button with a listener present writes values back; every click,
        // including OK, falls through to dismiss.
        if (view != null && view.equals(this.okButton) && null != this.listener) {
            String value1 = this.primaryField.getText().toString();
            int value2 = -1;
            // Any parse failure leaves -1: blank text, "abc" or an out-of-range number like
            // "99999999999" all become -1, while "443" becomes 443.
            try {
                value2 = Integer.parseInt(this.countField.getText().toString());
            } catch (Exception ignore) {
            }

            String value3 = this.secondaryField.getText().toString();
            String value4 = this.noteField.getText().toString();

            // Hidden fields are still read and passed on, with the checkable view's selected state
            // as the last argument.
            this.item.updateAccount(value1, value2, value3, value4, this.colorPicker.isSelected());
            this.listener.onItemSelected(this.item);
        }

        this.dismiss();
    }

    @Override
    public void onItemSelected(View item, Object value) {
        if (item != null && value != null) {
            // value must be a String; blank text disables all four fields and any other text
            // enables them, and a null item or value changes nothing.
            boolean isEnabled = !StringUtil.isBlank((String) value);
            this.primaryField.setEnabled(isEnabled);
            this.countField.setEnabled(isEnabled);
            this.secondaryField.setEnabled(isEnabled);
            this.noteField.setEnabled(isEnabled);
        }
    }
}
