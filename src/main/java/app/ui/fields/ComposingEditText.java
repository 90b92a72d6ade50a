/*
 * Turns IME composition into direct edits. The input connection built here writes each newly
 * composed character straight into the text, deletes the character before the cursor when the
 * composing text shrinks, and leaves no composing span behind. Each composing snapshot goes into
 * pendingStrings so that commitText can swap the typed characters for the committed word.
 * onSelectionChanged uses isComposing, cursorPos and replacing to spot a cursor move that breaks
 * this tracking and reset it, and focus loss, commitCorrection and finishComposingText reset it as
 * well.
 */
package app.ui.fields;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.CorrectionInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.zenlaro.client.android.ui.textitem.widget.TextItemEditText;

import java.util.ArrayList;
import java.util.List;

public class ComposingEditText extends TextItemEditText {

    private String tag = getClass().getName();
    private BaseInputConnection mInputConnection;
    /**
     * Stays TYPE_NULL until setInputType is called, and it is what the IME receives.
     */
    private int mInputType = InputType.TYPE_NULL;
    private int mImeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_NEXT;

    // Composing things
    private boolean isComposing;
    private String previousString = "";
    /**
     * Holds the composing texts in order, one per added char; a shrink either pops the last one
     * or, when the list is empty, adds the text minus its last char.
     */
    private List<String> pendingStrings = new ArrayList<String>();
    /**
     * Cleared by commitCorrection so the next commitText inserts nothing; set again by
     * finishComposingText or by a changed composing text.
     */
    private boolean commitAllowed;
    /**
     * Selection end expected after the last compose step, which onSelectionChanged compares
     * against.
     */
    private int cursorPos = 0;
    private boolean replacing = false;
    private boolean composeHasStarted = false;

    public ComposingEditText(Context ctx) {
        super(ctx);
        mInputConnection = null;
        commitAllowed = true;
        isComposing = false;
        // The base class serves as its own focus listener, which lets onFocusChange drop the
        // composing state.
        setOnFocusChangeListener(this);
    }

    // Called after a backspace key event was sent
    public void onDeleteEmpty() { }

    // Clear text entry on backspace, when already empty
    public void onClearText() { }


    // Clear the text if something is selected, else notify outside
    private void clearSelection() {
        int selectionStart = getSelectionStart();
        int selectionEnd = getSelectionEnd();
        int selLen = selectionEnd - selectionStart;
        // If some text is selected, clear the text and don't generate key event!
        if (selLen > 0) {
            // A non-empty selection clears the entire text, not just the selected range.
            setText("");
        } else {
            onClearText(); // Else notify outside to clear text
        }
    }

    // Helper function to send a backspace (remove) event to keyboard listener
    private void sendDeleteKey() {
        KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL);
        // Goes to the base onKeyUp, skipping this class's override and its clear-at-start check.
        super.onKeyUp(keyEvent.getKeyCode(), keyEvent);
    }

    // Handle backspace: send a delete key if there is text before the cursor, else clear
    public void handleBackspace() {
        // getSelectionEnd can be -1 without a selection, and clamping sends that case, like a
        // cursor at 0, to clearSelection.
        int selectionEnd = Math.max(getSelectionEnd(), 0);
        if (selectionEnd - 1 >= 0) {
            sendDeleteKey();
            onDeleteEmpty();
        } else {
            clearSelection();
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {
        super.afterTextChanged(editable);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        super.beforeTextChanged(s, start, count, after);
        int selectionStart = getSelectionStart();
        int selectionEnd = getSelectionEnd();
        int selLen = selectionEnd - selectionStart;
        if (Math.abs(selLen) > 0) {
            // Collapses a selection to its end before the change; abs covers a reversed selection.
            Selection.setSelection(getText(), selectionEnd);
        }
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {

        // A new connection is made on each call and replaces the stored one, and false marks it as
        // not a full editor.
        mInputConnection = new BaseInputConnection(this, false) {

            @Override
            public boolean commitCorrection(CorrectionInfo correction) {
                // Blocks the commit that follows a correction: commitText then drops the snapshots
                // and returns true without inserting.
                commitAllowed = false;
                return super.commitCorrection(correction);
            }

            @Override
            public boolean commitText(CharSequence text, int newCursorPosition) {
                isComposing = false;
                previousString = "";

                if (!commitAllowed) {
                    pendingStrings.clear();
                    return true;
                }

                if (text.toString().length() > 0) {
                    try {
                        int selectionStart = Math.max(getSelectionStart(), 0);
                        // With one snapshot only the single char before the cursor is swapped for
                        // text, and with none the base commit inserts it.
                        if (pendingStrings.size() > 1) {
                            // A whitespace-only commit inserts one space at the cursor and keeps
                            // the typed chars.
                            if (text.toString().trim().isEmpty()) {
                                // case when inserting a space
                                getText().replace(selectionStart, selectionStart, " ");
                            } else {
                                // case when replacing by a word from keyboard
                                String lastPreviousTxt = pendingStrings.get(pendingStrings.size() - 2);
                                // Example: snapshots h, he, hel and commit hello give he plus o,
                                // length 3, so the three chars typed before the cursor become
                                // hello.
                                char mLastChar = text.charAt(text.length() - 1);
                                lastPreviousTxt = lastPreviousTxt + mLastChar;
                                getText().replace(selectionStart - lastPreviousTxt.length(), selectionStart, text);
                            }
                            // delete extra elements
                            pendingStrings.clear();
                            return true;
                        } else if (pendingStrings.size() == 1) {
                            // replacing the extra character
                            getText().replace(selectionStart - 1, selectionStart, text);
                            pendingStrings.clear();
                            return true;
                        }

                    } catch (Exception e) {
                        // A cursor too close to the start makes replace throw; after logging, the
                        // base commitText inserts the text.
                        Log.e(tag, "Exception in commitText: " + e.toString());
                    }
                } else if (!getText().toString().isEmpty()) { // removing on composing character
                    // An empty commit on non-empty text removes the char before the cursor and
                    // pops one snapshot; at cursor 0 the range is empty.
                    int selectionStart = Math.max(getSelectionStart(), 0);
                    cursorPos = Math.max(selectionStart - 1, 0);
                    getText().replace(cursorPos, selectionStart, text);
                    if (pendingStrings.size() > 0) {
                        pendingStrings.remove(pendingStrings.size() - 1);
                    }
                    return true;
                }
                return super.commitText(text, newCursorPosition);
            }

            @Override
            public boolean deleteSurroundingText(int beforeLen, int afterLen) {
                // handleBackspace runs first, then the base deletion of beforeLen and afterLen.
                handleBackspace();
                return super.deleteSurroundingText(beforeLen, afterLen);
            }

            @Override
            public boolean finishComposingText() {
                if (pendingStrings != null && pendingStrings.size() > 0) {
                    pendingStrings.clear();
                }
                isComposing = false;
                commitAllowed = true;
                return super.finishComposingText();
            }

            @Override
            public boolean sendKeyEvent(KeyEvent event) {
                int keyCode = event.getKeyCode();

                // Any key event discards the snapshots, so a later commit falls back to a plain
                // insert.
                pendingStrings.clear();

                // pass through tab to delete keys, and any key while not composing
                if ((keyCode >= KeyEvent.KEYCODE_TAB && keyCode <= KeyEvent.KEYCODE_DEL) || !composeHasStarted || (pendingStrings != null && pendingStrings.size() == 0))
                    return super.sendKeyEvent(event);

                return false;
            }

            @Override
            public boolean setComposingText(CharSequence text, int newCursorPosition) {

                composeHasStarted = true;
                // cursorPos starts from the current selection end and grows by one per added char.
                cursorPos = getSelectionEnd();

                isComposing = true;
                // without changes
                if (text.toString().equals(previousString)) {
                    // Unchanged text returns before commitAllowed is re-enabled.
                    return true;
                }
                commitAllowed = true;
                // removing element
                if (text.length() < previousString.length()) {
                    // Example: hel to he with the cursor at 3 pops a snapshot, then removes index
                    // 2. With the cursor at 0 the range starts at -1, replace throws and only a
                    // log follows.
                    previousString = text.toString();
                    try {
                        if (text.length() > 0) {
                            // vetoing if pending characters available in the buffer, or adding to the buffer if not
                            if (pendingStrings.size() > 0) {
                                if (pendingStrings.size() > 0)
                                    pendingStrings.remove(pendingStrings.size() - 1);
                            } else {
                                pendingStrings.add(text.toString().substring(0, text.length() - 1));
                            }
                        }

                        int selectionStart = Math.max(getSelectionStart(), 0);
                        int selectionEnd = Math.max(getSelectionEnd(), 0);

                        selectionStart -= 1;

                        // Tells onSelectionChanged that a one-char step back is expected.
                        replacing = true;
                        // remove the character before the cursor
                        getText().replace(Math.min(selectionStart, selectionEnd), Math.max(selectionStart, selectionEnd), "");
                    } catch (Exception e) {
                        Log.e(tag, "Exception in setComposingText: " + e.toString());
                    }

                    return true;
                }
                // adding a character
                else {
                    replacing = false;
                    if (text.length() > 0) {
                        previousString = text.toString();
                        // Only the last composed char is written, replacing any selection; for
                        // example, he to hel writes l.
                        final String currentlyTyped = Character.toString(text.charAt(text.length() - 1));

                        int selectionStart = Math.max(getSelectionStart(), 0);
                        int selectionEnd = Math.max(getSelectionEnd(), 0);

                        cursorPos += 1;

                        getText().replace(Math.min(selectionStart, selectionEnd), Math.max(selectionStart, selectionEnd), currentlyTyped);
                        pendingStrings.add(text.toString());
                    }
                    // Composing an empty string keeps the IME's text out of the editor as a span,
                    // since the char is already written.
                    return super.setComposingText("", newCursorPosition);
                }
            }
        };

        // Modify EditorInfo to remove the actionLabel and apply the stored input type and ime options
        outAttrs.actionLabel = null;
        outAttrs.inputType = mInputType;
        outAttrs.imeOptions = mImeOptions;

        return mInputConnection;
    }


    // On backspace with nothing before the cursor, clear
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // With the cursor at 0 or no selection, DEL clears through clearSelection, and the event
        // still reaches the base class.
        if (keyCode == KeyEvent.KEYCODE_DEL) {
            int selectionEnd = getSelectionEnd();
            int selectionEndOffset = selectionEnd - 1;
            if (selectionEndOffset < 0) {
                clearSelection();
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        super.onFocusChange(v, hasFocus);
        // Losing focus drops the snapshots so composition does not carry into the next session.
        if (!hasFocus) {
            previousString = "";
            pendingStrings.clear();
        }
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {

        if (isComposing) {
            int selectionStart = getSelectionStart();
            int selectionEnd = getSelectionEnd();
            // While composing, tracking resets when the selection end differs from cursorPos while
            // not replacing, jumps by more than one, or the selection is wider than one char.
            if ((cursorPos != selEnd && !replacing) || (!replacing && cursorPos != selEnd) || (Math.abs(cursorPos - selEnd) > 1) || Math.abs(selectionEnd - selectionStart) > 1) {
                previousString = "";
                pendingStrings.clear();
                // The base setInputType is called, not this override, so composeHasStarted stays
                // set.
                super.setInputType(mInputType);
            }
        }
    }

    @Override
    public void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
    }

    // setInputType() and setImeOptions() store the options used for the input connection

    @Override
    public void setInputType(int type) {
        // Stored for the next input connection, and composeHasStarted goes back to false.
        composeHasStarted = false;
        mInputType = type;
        super.setInputType(type);
    }

    @Override
    public void setImeOptions(int uiOptions) {
        // NO_EXTRACT_UI is always added, so IME_ACTION_DONE, for example, becomes DONE with that
        // flag.
        mImeOptions = uiOptions | EditorInfo.IME_FLAG_NO_EXTRACT_UI;
        super.setImeOptions(mImeOptions);
    }
}
