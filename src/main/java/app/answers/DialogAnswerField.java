/*
 * Single-line form field that cannot be typed into and instead opens a SelectionDialog of fixed
 * answers. initialize builds AnswerItem objects from ChoiceOption entries and preselects primary
 * ones. Touch, click, refresh and the Enter, Center or Space keys lead to showDialog. A picked row
 * returns through onListItemClick, which sets selectedIndex and displayText and notifies the error
 * callback. Left and Right step through answers while the dialog is closed.
 */
package app.answers;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import accessibility.AccessibilityHelper;
import app.dialog.SelectionDialog;
import app.form4.ChoiceOption;
import app.icon.IconSize;
import app.list.ItemClickListener;
import app.list.ListItemData;
import app.model2.Canvas2;
import app.model2.Color2;
import app.model2.Theme;
import app.model2.ValueSource;
import app.radio.InputValidator;
import app.radio.ValueListener;
import app.radio.Refreshable;
import app.ui.helpers.KeyboardHelper;
import app.ui.helpers.TextEllipsizer;
import app.ui.helpers.ViewStyleHelper;
import app.ui.style.UiDimens;

import com.zenlaro.client.android.app.demo.R;
import com.zenlaro.client.android.ui.commons.edittext.CustomEditText;

import java.util.ArrayList;
import java.util.List;

abstract public class DialogAnswerField extends CustomEditText implements Refreshable,
	InputValidator, ItemClickListener, View.OnClickListener,
	View.OnFocusChangeListener, View.OnKeyListener, View.OnTouchListener {

	protected List<AnswerItem> items;
	protected int selectedIndex = -1;
	protected boolean editable;
	protected boolean required;
	protected SelectionDialog dialog;
	/**
	 * Full label of the chosen answer; the shown text is an ellipsized copy rebuilt from it on
	 * every layout.
	 */
	protected String displayText;
	private String title;
	private ValueListener errorCallback;
	private final ValueSource icon;
	private final Canvas2 style;
	private screen.Refreshable clickHandler;
	private Theme dialogStyle;

	public DialogAnswerField(Context context, String title,
							 Color2 titleStyle, byte textAlign, String hint, ChoiceOption[] choices,
							 boolean isRequired, boolean isEditable, Color2 colorStyle, byte inputType, int maxLength, screen.Refreshable clickHandler, Canvas2 canvasStyle,
							 ValueSource icon, Theme dialogStyle, String clientKey, boolean preset) {
		super(new ContextThemeWrapper(context, R.style.ThemeLight));
		this.icon = icon;
		this.style = canvasStyle;
		this.clickHandler = clickHandler;
		this.dialogStyle = dialogStyle;

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		setLayoutParams(lp);
		setSingleLine(true);
		setKeyListener(null);
		setCursorVisible(false);
		setOnTouchListener(this);
		setClickable(true);
		setOnClickListener(this);
		setCompoundDrawablePadding(UiDimens.iconPaddingSmall);
		initialize(title, titleStyle, textAlign, hint, choices, isRequired, isEditable, colorStyle, inputType, maxLength, clientKey, preset);
	}

	@Override
	public void refresh() {
		// Waits 200 ms before acting. When the field is not focused it takes focus and simulates a
		// click, which opens the dialog through onClick if the field is editable.
		postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!hasFocus()) {
					requestFocus();
					callOnClick();
				}
			}
		}, 200);
	}

	public String getDropDownValue() {
		return displayText;
	}
	public int getSelectedAnswerItemIndex(){
		return selectedIndex;
	}

	private boolean handleKey(View view, int keyCode, KeyEvent event){
		switch (keyCode) {
			case KeyEvent.KEYCODE_ENTER:
				// Enter key-up while the dialog is open commits the dialog's list selection; when
				// the dialog is closed the key goes to KeyboardHelper with the click handler.
				// Enter key-down is consumed by the Center case when the field is editable.
				if (event.getAction() == KeyEvent.ACTION_UP) {
					if (dialog != null && dialog.isShowing()) {
						selectedIndex = getListSelection();
						performCompletion();
						return true;
					}
					return KeyboardHelper.handleKeyUp(view, event, clickHandler);
				}
				// other enter actions are handled like the center key
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_SPACE:
				if (editable) {
					if (event.getAction() == KeyEvent.ACTION_UP) {
						if(dialog == null || !dialog.isShowing()){
							KeyboardHelper.hideCurrentKeyboard();
							showDialog();
						}
					}
					return true;
				}
				return false;
			case KeyEvent.KEYCODE_DPAD_LEFT:
				if (dialog != null && dialog.isShowing()) {
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						setListSelection(getListSelection() - 1);
					}
					return true;
				}
				// With the dialog closed, Left steps back one answer and applies it through
				// onListItemClick. At index 0 or -1 nothing changes, but the key is still
				// consumed.
				if (event.getAction() == KeyEvent.ACTION_DOWN){
					if (selectedIndex > 0){
						this.selectedIndex = selectedIndex - 1;
						this.setText(items.get(selectedIndex).getLabel() );
						this.items.get(selectedIndex).setSelected(true);
						this.displayText = this.getText().toString();
						onListItemClick(this.selectedIndex, null);
					}
				}
				return true;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				if (dialog != null && dialog.isShowing()) {
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						setListSelection(getListSelection() + 1);
					}
					return true;
				}
				if (event.getAction() == KeyEvent.ACTION_DOWN){
					// Right moves forward one answer, and from -1 it selects index 0. Example:
					// with 3 items and selectedIndex 2, the test 2 < 2 fails and the key is only
					// consumed.
					if (selectedIndex < items.size()-1){
						this.selectedIndex = selectedIndex + 1;
						this.setText(items.get(selectedIndex).getLabel() );
						this.items.get(selectedIndex).setSelected(true);
						this.displayText = this.getText().toString();
						onListItemClick(this.selectedIndex, null);
					}
				}
				return true;
			case KeyEvent.KEYCODE_DPAD_UP:
				return getListSelection() == 0;
			default:
				return false;
		}
	}

	private void showDialog(){
		if (editable) {
			int labelCount = items.size();
			ArrayList<ListItemData> itemList = new ArrayList<ListItemData> ();
			for (int i = 0; i < labelCount; i++){
				// Rewrites every item's selected flag from selectedIndex, so flags set while
				// stepping with Left or Right never leave more than one row marked in the dialog.
				items.get(i).setSelected(i == selectedIndex);
				itemList.add( new ListItemData(i, items.get(i).getLabel(), null, null, null, Integer.valueOf(i),	null,
						dialogStyle.getListBrush(), (byte) 0, items.get(i).isSelected(), items.get(i).getKey()));
			}

			// A new dialog is built on each opening, with this field passed as its listener; only
			// the latest one is kept in dialog.
			dialog = new SelectionDialog(title, (byte) 0, itemList, this, dialogStyle);
			dialog.show();
		}
	}

	@Override
	public void onListItemClick(int position, Object data){
		if(dialog != null){
			dialog.cancel();
		}
		// Ellipsizes to the measured width minus the left padding twice, the right padding once
		// and the scaled icon size. Example: width 400 with paddings 10 and 10 and icon 48 gives
		// 400 - 20 - 10 - 48 = 322.
		displayText = items.get(position).getLabel().toString();
		this.setText(TextEllipsizer.ellipsizeText(this, this.getMeasuredWidth()-this.getPaddingLeft()*2-this.getPaddingRight()
				- IconSize.sizeR2.scale(DialogAnswerField.this.getResources().getDisplayMetrics().density), displayText));
		selectedIndex = position;
		if(errorCallback != null){
			// The error callback is told only when the view carries an index tag under
			// tag_view_index; otherwise the selection is stored without notice.
			Integer index = (Integer)getTag(R.id.tag_view_index);
			if(index != null) {
				errorCallback.onValueSelected(index);
			}
		}
		if(!KeyboardHelper.needsSoftKeyboard(getContext())) {
			this.clearFocus();
		}
	}

	@Override
	public boolean isInvalid() {
		return required && selectedIndex == -1;
	}

	public void initialize(String title, Color2 titleStyle,
						   byte textAlign, String hint, ChoiceOption[] choices,
						   boolean isRequired, boolean isEditable, Color2 colorStyle, byte inputType, int maxLength, String clientKey, boolean preset) {
		this.editable = isEditable;
		this.required = isRequired;
		this.selectedIndex = -1;
		this.title = title;
		ViewStyleHelper.setEditTextStyleWithGravity(this, colorStyle, inputType);
		this.setCompoundDrawablesWithIntrinsicBounds(null, null, ViewStyleHelper.createBitmapDrawable((Bitmap)this.icon.getDropDownIcon(), isEditable), null);

		// choices must not be null. Each primary option overwrites the earlier choice, so the last
		// primary one wins: with choices 1 and 3 primary, selectedIndex ends at 3. With no choices
		// the field stays empty with selectedIndex -1.
		int length = choices.length;
		this.items = new ArrayList<AnswerItem>();

		selectedIndex = -1;
		this.setText("");
		this.displayText = "";
		if (length > 0) {
			for (int i = 0; i < length; i++) {
				AnswerItem item = new AnswerItem(choices[i]);
				this.items.add(item);
				if (item.isSelected()) {
					selectedIndex = i;
					this.displayText = item.getLabel().toString();
					this.setText(this.displayText);
				}
			}
		}

		ViewStyleHelper.setEditTextFocusable(this, isEditable);
		this.setFocusable(isEditable);
		this.setFocusableInTouchMode(isEditable);
		this.setOnFocusChangeListener(this);
		this.setOnKeyListener(this);
		this.setKeyListener(null);
		this.setCursorVisible(false);

		if (AccessibilityHelper.isAccessibilityEnabled()) {
			AccessibilityHelper.setDescription(this, isEditable, clientKey, preset, true);
		}
	}

	@Override
	public void onClick(View v) {
		if (!editable)
			return;
		showDialog();
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if(v != null && v.hasFocus()) {
			KeyboardHelper.hideKeyboard(v);
		}
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// In touch mode keys are not handled here, so the D-pad, Enter and Space logic applies
		// only during key navigation.
		if (v.isInTouchMode())
			return false;

		return handleKey(v, keyCode, event);
	}

	public void reset(){
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

		this.setText(TextEllipsizer.ellipsizeText(this, right-left-this.getPaddingLeft()*2-this.getPaddingRight()
				- IconSize.sizeR2.scale(DialogAnswerField.this.getResources().getDisplayMetrics().density), displayText));
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_UP:
				// A finger lift on an editable, unfocused field opens the dialog through
				// performClick; returning false lets the view's normal touch handling run too.
				if(editable && !isFocused()) {
					performClick();
				}
				break;
		}
		return false;
	}

	public void setInputErrorCallback(ValueListener inputResListener) {
		errorCallback = inputResListener;
	}

}
