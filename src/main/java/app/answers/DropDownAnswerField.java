/*
 * Single-line form field that offers fixed answers through the inherited drop-down list instead of
 * typed text, fed by an AnswerItemAdapter over the same items list. dropDownShowing tracks whether
 * the list is open: showDropDown sets it, and dismissDropDown and onTapSelect clear it. Taps
 * detected in dispatchTouchEvent and the key handling both consult it. The item click listener set
 * in initialize records a pick in selectedIndex and dropDownValue. onLayout and
 * onConfigurationChanged re-ellipsize dropDownValue to the current width.
 */
package app.answers;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import accessibility.AccessibilityHelper;
import app.core2.ViewUtils;
import app.icon.IconSize;
import app.form4.ChoiceOption;
import app.list.ItemClickListener;
import app.model2.Canvas2;
import app.model2.Color2;
import app.model2.ValueSource;
import app.radio.InputValidator;
import app.text.TextMeasurer;
import app.ui.helpers.KeyboardHelper;
import app.ui.helpers.TextEllipsizer;
import app.ui.helpers.ViewStyleHelper;
import app.ui.style.UiDimens;
import app.ui.style.ViewFactory;

import com.zenlaro.client.android.app.demo.R;
import com.zenlaro.client.android.ui.commons.edittext.CustomEditText;

import java.util.ArrayList;
import java.util.List;

abstract public class DropDownAnswerField extends CustomEditText implements
		InputValidator, ItemClickListener, View.OnClickListener,
		View.OnFocusChangeListener, View.OnKeyListener {

	protected List<AnswerItem> items;
	protected int selectedIndex = -1;
	protected boolean editable;
	protected boolean required;
	private Color2 style;
	private byte inputType;
	/**
	 * Largest drop-down width set so far. It only grows, and onConfigurationChanged resets it to 0
	 * while the list is open.
	 */
	private int minDropDownWidth = 0;
	boolean dropDownShowing;
	private float downX, downY;
	private long lastTouchTime;
	/**
	 * Tap limits: at most 15 pixels of travel on each axis and at most 300 ms from finger down to
	 * finger up.
	 */
	private final int touchSlop = 15;
	private final int tapTimeout = 300;
	private AnswerItemAdapter adapter;
	/**
	 * Full label of the chosen answer; the field's text may be an ellipsized copy of it.
	 */
	private String dropDownValue = "";
	private final ValueSource icon;
	private screen.Refreshable clickHandler;

	public DropDownAnswerField(Context context, String title,
			Color2 titleStyle, byte textAlign, String hint, ChoiceOption[] choices,
			boolean isEditable, Color2 colorStyle, byte inputType, int maxLength, Canvas2 canvasStyle,
			ValueSource icon, screen.Refreshable clickHandler, boolean isOrange, String clientKey, boolean preset) {
		super(new ContextThemeWrapper(context, R.style.ThemeLight));
		this.icon = icon;
		this.clickHandler = clickHandler;

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		setLayoutParams(lp);
		setSingleLine(true);
		setKeyListener(null);
		setCursorVisible(false);
		setCompoundDrawablePadding(UiDimens.iconPaddingSmall);
		initialize(title, titleStyle, textAlign, hint, choices, isEditable, colorStyle, inputType, maxLength, isOrange, clientKey, preset);
	}

	public String getDropDownValue() {
		return dropDownValue;
	}
	
	/**
	 * Returns the selected item's code, not its key, or an empty string when nothing is selected.
	 */
	public String getSelectedAnswerItemClientKey(){
		if (selectedIndex > -1 ){
			return items.get(selectedIndex).getCode();
		}
		return "";
	}
	
	public int getSelectedAnswerItemIndex(){
		return selectedIndex;
	}

	private boolean handleKey(View view, int keyCode, KeyEvent event){
		switch (keyCode) {
			case KeyEvent.KEYCODE_ENTER:
				// Enter key-up with the list open clears the old item's flag, takes the
				// highlighted row as selectedIndex and completes. When the list is closed the key
				// goes to KeyboardHelper with the click handler. Enter key-down falls through to
				// the Center and Space case.
				if (event.getAction() == KeyEvent.ACTION_UP) {
					if (dropDownShowing) {
						if (selectedIndex != -1) {
							items.get(selectedIndex).setSelected(false);
						}
						selectedIndex = getListSelection();
						performCompletion();
						return true;
					}
					return KeyboardHelper.handleKeyUp(view, event, clickHandler);
				}
				// other enter actions are handled like the center key
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_SPACE:
				if (editable){
					if (event.getAction() == KeyEvent.ACTION_UP) {
						// On an editable field the first key-up opens the list. A second key-up
						// while it is open commits the highlighted row the same way Enter does.
						if(!dropDownShowing){
							KeyboardHelper.hideCurrentKeyboard();
							showDropDownIfEditable();
						}else {
							if (selectedIndex != -1) {
								items.get(selectedIndex).setSelected(false);
							}
							selectedIndex = getListSelection();
							performCompletion();
						}
					}
					return true;
				}
				return false;
			case KeyEvent.KEYCODE_DPAD_LEFT:
				if (dropDownShowing){
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						setListSelection(getListSelection() - 1);
					}
					return true;
				}

				// With the list closed, Left steps back one answer and moves the selected flag
				// along. At index 0 or -1 nothing happens, but the key is consumed.
				if (event.getAction() == KeyEvent.ACTION_DOWN){
					if (selectedIndex > 0){
						this.items.get(selectedIndex).setSelected(false);
						this.selectedIndex = selectedIndex - 1;
						this.setText(items.get(selectedIndex).getLabel() );
						this.items.get(selectedIndex).setSelected(true);
						this.dropDownValue = this.getText().toString();
						onListItemClick(this.selectedIndex, null);
					}
				}
				return true;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				if (dropDownShowing){
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						setListSelection(getListSelection() + 1);
					}
					return true;
				}

				if (event.getAction() == KeyEvent.ACTION_DOWN){
					// Right from -1 selects index 0 without clearing a flag, since there is no
					// previous item; on the last answer nothing changes.
					if (selectedIndex < items.size()-1){
						if (selectedIndex != -1){
							this.items.get(selectedIndex).setSelected(false);
						}
						this.selectedIndex = selectedIndex + 1;
						this.setText(items.get(selectedIndex).getLabel() );
						this.items.get(selectedIndex).setSelected(true);
						this.dropDownValue = this.getText().toString();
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

	private boolean isTap(float x0, float x1, float y0, float y1) {
		float xDiff = Math.abs(x0 - x1);
		float yDiff = Math.abs(y0 - y1);
		// Time is measured from the last ACTION_DOWN recorded in dispatchTouchEvent. Example: down
		// at (10, 10) and up at (20, 30) within 200 ms gives yDiff 20 > 15, so it is not a tap.
		long downTime = System.currentTimeMillis() - lastTouchTime;
		return !(xDiff > touchSlop) && !(yDiff > touchSlop) && downTime <= tapTimeout;
	}

	private void fitDropDownWidth(TextView dropDownItem, final ViewGroup parent, final View convertView) {
		dropDownItem.setMinimumHeight(0);
		dropDownItem.setMinHeight(0);
		dropDownItem.setHeight(this.getHeight());
		dropDownItem.setTextColor(this.getCurrentTextColor());
		// getTextSize returns pixels while setTextSize expects scaled units, so dividing by
		// scaled density keeps the row text the same size as the field.
		dropDownItem.setTextSize(this.getTextSize()/this.getResources().getDisplayMetrics().scaledDensity);
		dropDownItem.setTypeface(this.getTypeface());
		String itemValue = dropDownItem.getText().toString();
		// Row width is the larger of the field width and the text width plus twice the row's total
		// side paddings and the root view's paddings, then capped at the screen width. Example:
		// field 300, text 250, row paddings 16 each and root paddings 0 give max(300, 250 + 32 +
		// 32) = 314.
		int maxW = Math.max(getWidth(), TextMeasurer.measureWidth(itemValue, this.style, getContext())+dropDownItem.getTotalPaddingLeft()*2+dropDownItem.getTotalPaddingRight()*2+parent.getRootView().getPaddingLeft()+parent.getRootView().getPaddingRight());
		maxW = Math.min(maxW, this.getContext().getResources().getDisplayMetrics().widthPixels);
		// Only a wider value is applied, so rows drawn later never shrink the list; a later row
		// needing 280 leaves 314 in place.
		if(minDropDownWidth < maxW) {
			setDropDownWidth(maxW);
			minDropDownWidth = maxW;
		}
	}

	private void showDropDownIfEditable() {
		if (editable) {
			showDropDown();
		}
	}
	
	@Override
	public void onListItemClick(int position, Object data){
		// Both row clicks and key steps end here; focus is dropped only when KeyboardHelper
		// reports that no soft keyboard is needed.
		if(!KeyboardHelper.needsSoftKeyboard(getContext())) {
			this.clearFocus();
		}
	}

	@Override
	public boolean isInvalid() {
		return required && selectedIndex == -1;
	}
	
	@Override
	public void dismissDropDown() {
		Log.i("formui"," dismissDropDown() ");
		super.dismissDropDown();
		dropDownShowing = false;
	}


	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				lastTouchTime = System.currentTimeMillis();
				downX = event.getX();
				downY = event.getY();
				break;
			case MotionEvent.ACTION_UP:
				float upX = event.getX();
				float upY = event.getY();
				// The tap check runs before the event reaches the parent, and the event is passed
				// on whatever the result.
				if (isTap(downX, upX, downY, upY)){
					onTapSelect();
				}
				break;
		}
		return super.dispatchTouchEvent(event);
	}

	protected void onTapSelect() {
		// a tap while the list is open only closes it
		if (dropDownShowing) {
			dropDownShowing = false;
			return;
		}
		if (!editable) {
			return;
		}
		// Taking focus fires onFocusChange, which hides the keyboard, before the list opens.
		requestFocusFromTouch();
		requestFocus();
		showDropDownIfEditable();
	}

	@Override
	public void onClick(View v) {
	}
	
	public void initialize(String title, Color2 titleStyle, byte textAlign, String hint, ChoiceOption[] choices,
			boolean isEditable, Color2 colorStyle, byte inputType, int maxLength, boolean isOrange, String clientKey, boolean preset) {
		this.editable = isEditable;
		// isOrange is stored as required, so it alone decides isInvalid.
		this.required = isOrange;
		this.selectedIndex = -1;
		this.inputType = inputType;
		this.style = colorStyle;
		
		ViewStyleHelper.setEditTextStyleWithGravity(this, colorStyle, inputType);
		this.setCompoundDrawablesWithIntrinsicBounds(null, null, ViewStyleHelper.createBitmapDrawable((Bitmap)this.icon.getDropDownIcon(), isEditable), null);
		
		int length = choices.length;
		this.items = new ArrayList<AnswerItem>();
		
		selectedIndex = -1;
		this.setText("");
		this.dropDownValue = "";
		// The last primary option wins because each one overwrites selectedIndex. With no choices
		// the field stays empty at -1.
		if (length > 0) {
			for (int i = 0; i < length; i++) {
				AnswerItem item = new AnswerItem(choices[i]);
				this.items.add(item);
				if(item.isSelected()) {
					selectedIndex = i;
					this.dropDownValue = item.getLabel().toString();
					this.setText(this.dropDownValue);
				}
			}
		}
		
		ViewStyleHelper.setEditTextFocusable(this, isEditable);
		this.setFocusable(isEditable);
		this.setFocusableInTouchMode(isEditable);
		
		this.setOnFocusChangeListener(this);

		this.setOnKeyListener(this);

		// Rows use the platform one-line layout, then get a color state background, the field's
		// text style and a width fitted by fitDropDownWidth.
		adapter = new AnswerItemAdapter(getContext(), android.R.layout.simple_list_item_1, items) {
			@Override
			public View getView(final int position, View convertView, final ViewGroup parent) {

				final TextView itemView = (TextView) super.getView(position, convertView, parent);

				ViewUtils.setBackgroundDrawable(itemView, ViewFactory.createColorStateDrawable(0x00000000, 0xffD4D4D4, true));
				fitDropDownWidth(itemView, parent, convertView);
				// After the row is attached, focus moves to the enclosing ListView if the row's
				// parent is one.
				itemView.post(new Runnable() {
					@Override
					public void run() {
						if(itemView.getParent() instanceof ListView) {
							ListView listView = (ListView)itemView.getParent();
							listView.requestFocus();
							listView.requestFocusFromTouch();
						}
					}
				});
				return itemView;
			}
		};

		this.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	// Clears the old flag and marks the clicked position. It then copies the field's
            	// current text into dropDownValue and shows it ellipsized, using the same width
            	// arithmetic as onLayout.
            	if(selectedIndex != -1){
                    items.get(selectedIndex).setSelected(false);
                }
            	selectedIndex = position;
                items.get(selectedIndex).setSelected(true);;
                DropDownAnswerField.this.dropDownValue = DropDownAnswerField.this.getText().toString();

				int maxW = getMeasuredWidth()-getPaddingLeft()*2-getPaddingRight()- IconSize.sizeR2.scale(DropDownAnswerField.this.getResources().getDisplayMetrics().density);
				String elipsizedText = TextEllipsizer.ellipsizeText(DropDownAnswerField.this, maxW, dropDownValue);
				DropDownAnswerField.this.setText(elipsizedText);


                onListItemClick(position, null);
            }
		});

		this.setAdapter(adapter);
		
		this.setThreshold(0);

	    if (AccessibilityHelper.isAccessibilityEnabled()) {
			AccessibilityHelper.setDescription(this, isEditable, clientKey, preset);
		}
	}
	
	public void reset(){
		
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// Every layout rebuilds the shown text from dropDownValue, using the width minus the left
		// padding twice, the right padding once and the scaled icon size. Example: bounds 0 to 400
		// with paddings 10 and 10 and icon 48 give 322.
		int maxW = right-left-getPaddingLeft()*2-getPaddingRight()- IconSize.sizeR2.scale(getResources().getDisplayMetrics().density);
		String elipsizedText = TextEllipsizer.ellipsizeText(this, maxW, this.dropDownValue);
		this.setText(elipsizedText);
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if(v != null && v.hasFocus()) {
			KeyboardHelper.hideKeyboard(v);
		}
	}

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
    	// In touch mode keys are left to default handling, so the D-pad, Enter and Space logic
    	// applies only during key navigation.
    	if (v.isInTouchMode()) {
			return false;
		}
		return handleKey(v, keyCode, event);
    }
    

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Re-ellipsizes 100 ms later, using the measured width at that time.
		this.postDelayed(new Runnable() {
			@Override
			public void run() {
				int maxW = getMeasuredWidth()-getPaddingLeft()*2-getPaddingRight()- IconSize.sizeR2.scale(DropDownAnswerField.this.getResources().getDisplayMetrics().density);
				String elipsizedText = TextEllipsizer.ellipsizeText(DropDownAnswerField.this, maxW, dropDownValue);
				DropDownAnswerField.this.setText(elipsizedText);
			}
		}, 100);

		// An open list is closed and reopened 200 ms later with minDropDownWidth back at 0, so row
		// widths are fitted again to the new screen width.
		if (dropDownShowing) {
			minDropDownWidth = 0;
			dismissDropDown();
			this.postDelayed(new Runnable() {
				@Override
				public void run() {
					showDropDown();
				}
			}, 200);
		}

	}
	
	@Override
	public void showDropDown(){
		// Returns early while dropDownShowing is set, so repeated taps or keys do not reopen the
		// list.
		if (dropDownShowing) return ;
		Log.i("formui"," showDropDown() ");
		super.showDropDown();
		// After 250 ms the current answer, if any, is highlighted in the list.
		postDelayed(new Runnable() {
			@Override
			public void run() {
				if (selectedIndex > -1) {
					setListSelection(selectedIndex);
				}
			}
		}, 250);
		dropDownShowing = true;
	}
}
