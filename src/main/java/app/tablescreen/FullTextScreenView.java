package app.tablescreen;

import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.zenlaro.client.android.ui.textitem.widget.TextItemEditText;

import app.screen2.ScreenView;
import app.bluetooth.callback.DisconnectCallback;
import app.bluetooth.callback.ShutdownCallback;
import app.bluetooth.callback.ReadCallback;
import app.ui.helpers.EditTextUtils;
import app.ui.helpers.KeyboardHelper;
import app.ui.helpers.Size2;
import app.ui.style.ViewFactory;
import app.form4.AnswerRecord;
import app.form4.FormViewOptions;
import app.quiz.model.QuizSettings;
import app.radio.BaseScreenView;
import app.events3.ErrorLog;
import screen.ScreenHandler;

/**
 * View representing a possibly multiline text field.
 */
public class FullTextScreenView extends ScreenView implements DisconnectCallback, ShutdownCallback, ReadCallback, TextWatcher, View.OnFocusChangeListener {

    /**
     * Message code 2 means "send the current text". Only afterTextChanged posts it, and
     * onScreenHidden drops any pending one.
     */
    protected final Handler updateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg)
        {
            if(msg.what == 2) {
                sendText();
            }
        }
    };

    private final boolean watchText;
    private final QuizSettings model;
    private TextItemEditText textField;
    // Parent container to hold all views
    private ViewGroup container;

    /**
     * Standard view based on {@link ScreenView}.
     *
     * @param parent    the layout in which to add this view as a child
     * @param model     the corresponding {@link QuizSettings}
     * @param isDialog  whether the view is shown as a dialog
     * @param screen    screen handler of this form
     * @param callback  the enclosing {@link BaseScreenView}
     * @param eventLog  the {@link ErrorLog} of this view
     */
    public FullTextScreenView(View parent, FormViewOptions model, boolean isDialog, ScreenHandler screen, BaseScreenView callback, ErrorLog eventLog) {
        super(parent, model, isDialog, screen, callback, eventLog);
        this.model = (QuizSettings) model;
        // Read once; a text watcher is attached only if this is set at construction.
        this.watchText = this.model.isTextWatched();
        initViews();
        // Binds the model text and visibility; it needs textField, so it must follow initViews.
        reloadContent();
        this.setContentDescription("FullTextScreenView");
    }

    /**
     * Sends the current text as an answer event.
     */
    private void sendText() {
        // Each call posts a new answer event carrying the full current text.
        AnswerRecord answer = new AnswerRecord(model.getKey(), model.getEntryKey(), textField.getText().toString());
        eventSink.onAction(createEvent(model.getEventId(), answer));
    }

    private void initViews(){
        if(isDialog) {
            container = ViewFactory.createComplexMainLayout(getContext());
            addView(container);
            addHeaderButton(model, container);
        } else {
            setupHeader(model);
            setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1));
            setOrientation(VERTICAL);
            container = this;
        }

        addTextLabel(model.getTitle(),container);

        // A 0 by 0 view that is focusable in touch mode, placed before the text field, gives focus
        // somewhere other than the text field to go.
        final View focusable = new View(getContext());
        focusable.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
        focusable.setFocusable(true);
        focusable.setFocusableInTouchMode(true);
        container.addView(focusable);

        textField = app.ui7.ViewFactory.createTextEditor(getContext(), model, model.getTextStyle());

        textField.setOnFocusChangeListener(this);
        // Enter inserts the newline itself and consumes both down and up events, so one press
        // gives exactly one newline and Enter goes to no other handler.
        textField.setOnKeyListener(new OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if((keyCode == KeyEvent.KEYCODE_ENTER)) {
                    if(event.getAction() == KeyEvent.ACTION_DOWN) {
                        EditTextUtils.insertText("\n", textField);
                    }
                    return true;
                }
                return false;
            }
        });
        if(watchText) {
            textField.addTextChangedListener(this);
        }
        if(isDialog){
            textField.setLines(8);
        }

        container.addView(textField);
        textField.setVisibility((model.isAnswerable() ? VISIBLE : GONE));
    }

    /**
     * For multi-line fields, the text input is held back until focus changes.
     * This is why the answer is returned if the active focus is on this view.
     */
    @Override
    public Object getEventData() {
        // When the field is not focused this returns null, since losing focus has already sent the
        // text through onFocusChange.
        return (model.isAnswerable() && textField != null && textField.hasFocus()) ? new AnswerRecord(model.getKey(), model.getEntryKey(), textField.getText().toString()) : null;
    }

    @Override
    public boolean isReady() { return true; }

    /**
     * Clearing has no effect on this view.
     */
    @Override
    public void clearState() {
        // Nothing to clear.
    }

    @Override
    public void applyState(Size2 payload) {
        // No functionality for this ScreenView.
    }

    @Override
    public boolean isInteractive() {
        return textField != null && textField.isFocused();
    }

    /**
     * Clears the focus of the text field if it is answerable and focused.
     */
    @Override
    public void clearFocus() {
        if(model.isAnswerable() && textField != null && textField.hasFocus()) {
            textField.clearFocus();
        }
    }

    @Override
    public boolean canNavigate(boolean forward) {
        return true;
    }

    @Override
    public void onScreenHidden() {
        this.updateHandler.removeMessages(2);
    }

    /**
     * Schedules sending the text after a delay, replacing a pending send.
     */
    public void afterTextChanged(Editable s) {
        // Debounces typing. Keys typed within KeyboardHelper.delayMs of each other produce a
        // single send, after the last one.
        this.updateHandler.removeMessages(2);
        Message msg = Message.obtain(updateHandler, 2);
        this.updateHandler.sendMessageDelayed(msg, KeyboardHelper.delayMs);
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {	}

    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    @Override
    public void refreshView() {
        // Only a stored keyboard state of 1 gives the text field focus.
        if(KeyboardHelper.getStoredKeyboardState(getContext()) == 1) {
            textField.requestFocus();
        }
    }

    /**
     * If the focus was lost, the input data is understood to have been passed
     */
    public void onFocusChange(View button, boolean hasFocus) {
        // Losing focus hides the keyboard and sends the text; getEventData covers the case where
        // focus is still held.
        if(!hasFocus) {
            if(button.equals(textField)) {
                KeyboardHelper.hideCurrentKeyboard();
                sendText();
            }
        }
    }

    @Override
    public void reloadContent() {
        // Rebinds the text field from the model.
        app.ui7.ViewFactory.bindTextEditor(textField, model, model.getTextStyle());
        // hide the text field if the question is not answerable
        textField.setVisibility((model.isAnswerable() ? VISIBLE : GONE));
    }

    @Override
    public void applyUpdates() { }

    @Override
    public void beginUpdates() { }

}
