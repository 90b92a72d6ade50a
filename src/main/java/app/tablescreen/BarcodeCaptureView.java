/*
 * Shows a single-line text input for a barcode answer, placed under the screen text in either a
 * dialog layout or a scrolling screen layout. The constructor casts the form data to the model and
 * builds the views once. reloadContent then copies visibility, fonts, texts and editability from
 * the model into the label and the field; buildLayout calls it last, so the first display already
 * matches the model. getEventData produces an answer from the field's current text only while the
 * field is editable and focused. refreshView pulls focus back to the field when a soft keyboard is
 * needed.
 */
package app.tablescreen;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zenlaro.client.android.app.demo.R;

import app.screen2.ScreenView;
import app.radio.BaseScreenView;
import app.events3.ErrorLog;
import screen.ScreenHandler;
import app.form4.FormViewOptions;
import app.form4.AnswerRecord;
import app.quiz.model.QuizOption;
import app.bluetooth.callback.DisconnectCallback;
import app.bluetooth.callback.ShutdownCallback;
import app.bluetooth.callback.ReadCallback;
import app.ui.helpers.ViewStyleHelper;
import app.ui.helpers.KeyboardHelper;
import app.ui.helpers.Size2;
import app.ui.style.ViewFactory;
import app.core2.ZenlaroClientProxy;
import app.core2.ViewUtils;

public class BarcodeCaptureView extends ScreenView implements DisconnectCallback, ShutdownCallback, ReadCallback {

    private EditText inputField;
    private TextView labelView;
    private ViewGroup contentView;

    private final QuizOption model;

    public BarcodeCaptureView(View layout, FormViewOptions data, boolean background, ScreenHandler handler,
                              BaseScreenView screen, ErrorLog log) {
        super(layout, data, background, handler, screen, log);

        // The cast throws ClassCastException for options of any other type; model has to be
        // assigned before buildLayout, which reads it throughout.
        model = (QuizOption) data;
        buildLayout();

        setContentDescription("CaptureBarcodeScreenView");
    }

    private void buildLayout() {
        // In dialog mode the content layout is added straight to this view; otherwise the header
        // is set up and the content container is looked up by id inside the scroll view.
        if (isDialog) {
            contentView = ViewFactory.createComplexMainLayout(getContext());
            addView(contentView);

            addHeaderButton(model, contentView);
        }
        else {
            setupHeader(model);
            ScrollView view = ViewFactory.createSimpleScreenScrollView(model);
            addView(view);
            contentView = (ViewGroup) view.findViewById(R.id.SynevelScreenContent);
        }

        addTextLabel(model.getScreenText(), contentView);

        // Create a TextView for the label
        labelView = ViewFactory.createStandardTextView();
        ViewStyleHelper.applyDefaultPadding(labelView);
        contentView.addView(labelView);

        // Create an editable TextView for the barcode contents
        inputField = ViewFactory.createStandardEditText(ZenlaroClientProxy.getInstance().getActivity(),
                actionConfig, true);
        inputField.setSingleLine();
        ViewStyleHelper.setImeAction(inputField, EditorInfo.IME_ACTION_DONE);
        // Done clears focus, hides the keyboard and consumes the event; for any other action the
        // helper's result becomes the return value.
        inputField.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView view, int action, KeyEvent event) {

                if (action == EditorInfo.IME_ACTION_DONE) {
                    inputField.clearFocus();
                    KeyboardHelper.hideKeyboard(view);
                    return true;
                }

                // The user wants to move to the next focusable element
                return KeyboardHelper.moveFocusToEditText(view, action);
            }
        });

        // Full width, with height wrapping the single text line, plus the default margins.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        ViewStyleHelper.applyDefaultMargins(params);
        inputField.setLayoutParams(params);
        contentView.addView(inputField);

        // refresh data
        reloadContent();
    }

    @Override
    public void onScreenHidden() {
    }

    @Override
    public boolean canNavigate(boolean forward) {
        return true;
    }

    @Override
    public void clearState() {
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public boolean isInteractive() {
        // The null guard keeps this false if the field has not been created.
        return inputField != null && inputField.isFocused();
    }

    @Override
    public Object getEventData() {
        // A read-only model or an unfocused field yields null, so no answer is reported; an
        // editable, focused field holding "4006381333931" yields a record with the model's key,
        // identifier and that text.
        if (model.isEditable() && inputField != null && inputField.hasFocus()) {
            return new AnswerRecord(model.getKey(), model.getIdentifier(), inputField.getText().toString());
        }
        return null;
    }

    @Override
    public void refreshView() {
        // Focus is only requested when it is not already held, so repeated refreshes do not
        // re-request it.
        if (inputField != null && KeyboardHelper.needsSoftKeyboard(getContext()) && !inputField.isFocused()) {
            inputField.requestFocus();
        }
    }

    @Override
    public void applyState(Size2 previousSize) {
    }

    @Override
    public void reloadContent() {
        // One computed flag drives both views, so label and field always show or hide together;
        // fonts and texts are refreshed only when visible, and a hidden field keeps its old text.
        boolean visible = model.isFieldVisible();
        labelView.setVisibility(visible ? VISIBLE : GONE);
        inputField.setVisibility(visible ? VISIBLE : GONE);

        if (model.isFieldVisible()) {
            ViewStyleHelper.applyTextStyleDefault(labelView, model.getTitleFont());

            labelView.setText(model.getLabelText());

            ViewStyleHelper.setEditTextStyle(inputField, model.getInputFont());
            inputField.setText(model.getInputText());
        }
        // Editability is applied even when hidden, and the background drawable is rebuilt with the
        // same flag so its look follows the focusable state.
        boolean focusable = model.isEditable();
        ViewStyleHelper.setEditTextFocusable(inputField, focusable);
        ViewUtils.setBackgroundDrawable(inputField,
                ViewFactory.createTextFieldDrawable(model.getFieldBackground(), false, -1, focusable));
    }

    @Override
    public void applyUpdates() {
    }

    @Override
    public void beginUpdates() {
    }
}
