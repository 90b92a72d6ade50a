/*
 * Replaces the key listener and focus listener of each visible focusable TextView in registered
 * screen items, so that D-pad and Tab keys move focus within and between focus groups. Each group
 * is keyed by its gap index in a sorted map and holds its views in layout order plus a mode
 * number. A view's tag under tagKey holds its group index, its group mode and its earlier key
 * listener, which gets unhandled keys before the QuestionScreen callback does. onFocusChanged
 * records the last focused view and time, which Tab handling reads.
 */
package app.ui5;

import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.method.KeyListener;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import app.ui.helpers.EditTextUtils;
import app.form4.FormViewOptions;
import app.screen2.ScreenView;
import screen.QuestionScreen;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class FocusManager {
	private QuestionScreen callback;
	private boolean circular;
	private boolean linear;
	/**
	 * Sorted by group index so findNextGroup's candidate list follows screen order; registering an
	 * index again replaces its entry.
	 */
	private SortedMap<Integer, FocusGroupEntry> groups;

	private final int directionLeft = 0;
	private final int directionUp = 1;
	private final int directionRight = 2;
	private final int directionDown = 3;
	private final int directionNext = 4;
	private final int tagKey = 0x03000000;
	private final int listenerTagKey = 0x05000000;
	private final int refocusDelayMs = 300;
	private View focusedView = null;
	private long lastFocusTime = 0;
	private boolean focusLost = false;

	public FocusManager(QuestionScreen _callback) {
		this(_callback, false, false);
	}

	public FocusManager(QuestionScreen _callback, boolean _linear, boolean _circular) {
		super();
		callback = _callback;
		groups = new TreeMap<Integer, FocusGroupEntry>();
		circular = _circular;
		linear = !_linear;
	}


	private void addGroupIds(int mode, List<Integer> ids, FocusGroupEntry item) {
		if (item.getMode() == mode) {
			ids.add(item.getId());
		}
	}

	/**
	 * Returns the group index to move to: it gathers candidate ids from non-empty groups, then
	 * steps one place forward (right, down, next) or back (left, up) in the sorted list, wrapping
	 * at the ends. With fewer than two candidates the current group is returned.
	 */
	private int findNextGroup(View currentView, int direction) {
		// tag holds the group index, the group mode and the original key listener
		int currentGroupId = (Integer) ((Object[]) currentView.getTag(tagKey))[0];
		int currentMode = (Integer) ((Object[]) currentView.getTag(tagKey))[1];
		List<Integer> ids = new ArrayList<Integer>();
		int lastNode = -1;
		for (Map.Entry<Integer, FocusGroupEntry> entry : groups.entrySet()) {
			Integer key = entry.getKey();
			FocusGroupEntry item = entry.getValue();
			if (item.getFocusables().size() > 0) {
				switch (direction) {
					case directionLeft:
					case directionRight:
						if (linear) {
							addGroupIds(currentMode, ids, item);
						}
						else {
							// Only the first group of each run of consecutive same-mode groups
							// becomes a candidate; when that run has the current mode, its first
							// group stands in for the current one, so the step starts from the
							// run's position.
							if (item.getMode() != lastNode) {
								ids.add(item.getId());
								lastNode = item.getMode();
								if (currentMode == item.getMode()) {
									currentGroupId = item.getId();
								}
							}
						}
						break;
					case directionUp:
					case directionDown:
						if (linear) {
							if (item.getMode() != lastNode) {
								ids.add(item.getId());
								lastNode = item.getMode();
								if (currentMode == item.getMode()) {
									currentGroupId = item.getId();
								}
							}
						}
						else {
							addGroupIds(currentMode, ids, item);
						}
						break;
					case directionNext:
						ids.add(item.getId());
				}
			}
		}
		int lastIndex = 1;
		if (direction == directionUp || direction == directionLeft) {
			lastIndex = -1;
		}
		if (ids.size() > 1) {
			Collections.sort(ids);
			// Example: ids [2, 5, 7], current 7, step +1 gives (3 + 2 + 1) % 3 = 0, so group 2;
			// current 2, step -1 gives (3 + 0 - 1) % 3 = 2, so group 7.
			currentGroupId = ids.get((ids.size() + ids.indexOf(currentGroupId) + lastIndex) % ids.size());
		}
		return currentGroupId;
	}

	private void collectTagged(ViewGroup root, List<View> result, int groupIndex, int groupMode) {
		// Children are visited last to first while each view is inserted at the front, so result
		// ends up in layout order.
		for (int i = root.getChildCount() - 1; i >= 0; i--) {
			View child = root.getChildAt(i);
			if (child != null && child.getVisibility() == View.VISIBLE) {
				if (child instanceof ViewGroup) {
					collectTagged((ViewGroup) child, result, groupIndex, groupMode);
				}
				else if (child.isFocusable() && child.getClass() != View.class && child.getVisibility() == View.VISIBLE) {
					if (child instanceof TextView) {

						// A view already tagged by an earlier registration keeps the key listener
						// saved then, so refreshing a group does not wrap the wrapper installed
						// here.
						final boolean hasTag = child.getTag(tagKey) != null;
						KeyListener keyListener = null;
						if (hasTag) {
							if ((Object[]) child.getTag(tagKey) != null) {
								keyListener = (KeyListener) ((Object[]) child.getTag(tagKey))[2];
							}
						}
						else {
							keyListener = ((TextView) child).getKeyListener();
						}
						child.setTag(tagKey, new Object[]{groupIndex, groupMode, keyListener});
						installFocusListener(child, hasTag);
						result.add(0, child);
						((TextView) child).setKeyListener(new KeyListener() {

							@Override
							public int getInputType() {
								return ((TextView) child).getInputType();
							}

							@Override
						    public boolean onKeyDown(View view, Editable text, int keyCode, KeyEvent event) {
							    return handleKeyDown(view, keyCode, event, this);
							}
	

							@Override
							public boolean onKeyUp(View view, Editable text, int keyCode, KeyEvent event) {
								return handleKeyUp(view, keyCode, event, this);
							}

							@Override
							public void clearMetaKeyState(View view, Editable content, int states) {
								KeyListener next = (KeyListener) ((Object[]) view.getTag(tagKey))[2];
								if (next != null) {
									next.clearMetaKeyState(view, content, states);
								}
							}

							@Override
							public boolean onKeyOther(View view, Editable text, KeyEvent event) {
								KeyListener next = (KeyListener) ((Object[]) view.getTag(tagKey))[2];
								// Like the base != next checks in handleKeyDown and handleKeyUp,
								// this stops the wrapper forwarding to itself.
								if (next != null && next != this) {
									next.onKeyOther(view, text, event);
								}
								return false;
							}
						});
					}
				}
			}
		}
	}

	/**
	 * Returns true to consume the key. On key-down, D-pad up and down move focus within the group
	 * or to the neighbouring group, left and right first move the EditText cursor, and space is
	 * inserted directly. Any other key goes to the saved listener and then the callback, and false
	 * is returned.
	 */
	private boolean handleKeyDown(View view, int keyCode, KeyEvent event, KeyListener base) {
		KeyListener next = (KeyListener) ((Object[]) view.getTag(tagKey))[2];
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			int currentGroupId = (Integer) ((Object[]) view.getTag(tagKey))[0];
			if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
				List<View> focusables = groups.get(currentGroupId).getFocusables();
				int index = focusables.indexOf(view) + 1;
				if (index < focusables.size()) {
					requestFocusLater(focusables.get(index));
				}
				else {
					int groupIndex = findNextGroup(view, directionDown);
					requestFocusLater(groups.get(groupIndex).getFocusables().get(0));
				}
				return true;
			}
			if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
				List<View> focusables = groups.get(currentGroupId).getFocusables();
				int index = focusables.indexOf(view) - 1;
				if (index >= 0) {
					requestFocusLater(focusables.get(index));
				}
				else {
					int groupIndex = findNextGroup(view, directionUp);
					FocusGroupEntry entry = groups.get(groupIndex);
					requestFocusLater(entry.getFocusables().get(entry.getFocusables().size() - 1));
				}
				return true;
			}
			if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
				if (view instanceof EditText) {
					EditText editText = (EditText) view;
					int start = editText.getSelectionStart();
					int end = editText.getSelectionEnd();
					// A selection reaching the end of non-empty text collapses to its end;
					// otherwise the cursor steps right from the selection start, and only at the
					// end may focus leave the field.
					if (end == editText.getText().length() && editText.getText().length() != 0 && editText.hasSelection()) {
						editText.setSelection(end);
						return true;
					}
					else if (start != editText.getText().length()) {
						editText.setSelection(start + 1);
						return true;
					}
				}
				// Without circular mode the key is still consumed, so focus stays on this view at
				// the edge.
				if (circular) {
					int groupIndex = findNextGroup(view, directionRight);
					requestFocusLater(groups.get(groupIndex).getFocusables().get(0));
					return true;
				}
				else {
					return true;
				}
			}
			if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
				if (view instanceof EditText) {
					EditText editText = (EditText) view;
					int start = editText.getSelectionStart();
					int end = editText.getSelectionEnd();
					// The same end-reaching selection collapses to position 0 here; otherwise the
					// cursor steps left until it reaches 0.
					if (end == editText.getText().length() && editText.getText().length() != 0 && editText.hasSelection()) {
						editText.setSelection(0);
						return true;
					}
					else if (start != 0) {
						editText.setSelection(start - 1);
						return true;
					}
				}
				if (circular) {
					int groupIndex = findNextGroup(view, directionLeft);
					requestFocusLater(groups.get(groupIndex).getFocusables().get(0));
					return true;
				}
				else {
					return true;
				}
			}
			if (keyCode == KeyEvent.KEYCODE_SPACE && view instanceof EditText) {
				EditText editText = (EditText) view;
				EditTextUtils.insertText(" ", editText);
				return true;
			}
		}
		if (next != null && base != next) {
			// The saved listener takes Editable text, so non-editable text is copied into a
			// SpannableStringBuilder; its return value is ignored.
			next.onKeyDown(view, ((TextView) view).getText() instanceof Editable ? (Editable) ((TextView) view).getText() : new SpannableStringBuilder(((TextView) view).getText()), keyCode, event);
		}
		callback.onKeyDown(keyCode, event);
		return false;
	}

	private boolean handleKeyUp(View view, int keyCode, KeyEvent event, KeyListener base) {
		KeyListener next = (KeyListener) ((Object[]) view.getTag(tagKey))[2];
		// Tab is handled on key-up and only in circular mode, starting from focusedView rather
		// than from the view that received the key.
		if (keyCode == KeyEvent.KEYCODE_TAB && circular) {
			long current = System.currentTimeMillis();
			long delta = current - lastFocusTime;
			// Example: a focus gain at t and Tab released at t + 120 ms is swallowed, unless
			// onFocusChanged has seen a focus loss.
			if (delta < refocusDelayMs && !focusLost) {
				//Debouncing
				return true;
			}
			View currView = focusedView;
			int currentGroupId = (Integer) ((Object[]) currView.getTag(tagKey))[0];
			List<View> focusables = groups.get(currentGroupId).getFocusables();
			int index = focusables.indexOf(currView) + 1;
			if (index < focusables.size()) {
				requestFocusLater(focusables.get(index));
			}
			else {
				int groupIndex = findNextGroup(currView, directionNext);
				// A single candidate group means Tab wraps within it, done by replaying the event
				// as a D-pad down key-down.
				if (currentGroupId == groupIndex) {
					return handleKeyDown(currView, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.changeAction(event, KeyEvent.ACTION_DOWN), base);
				}
				else {
					requestFocusLater(groups.get(groupIndex).getFocusables().get(0));
				}
			}
			return true;
		}
		if (next != null && base != next) {
			next.onKeyUp(view, ((TextView) view).getText() instanceof Editable ? (Editable) ((TextView) view).getText() : new SpannableStringBuilder(((TextView) view).getText()), keyCode, event);
		}
		callback.onKeyUp(keyCode, event);
		return false;
	}

	private void registerGroup(int mode, int groupIndex, ScreenView child) {
		ArrayList<View> taggedNodes = new ArrayList<View>();
		collectTagged(child, taggedNodes, groupIndex, mode);
		FocusGroupEntry entry = new FocusGroupEntry(taggedNodes, mode, groupIndex);
		groups.put(groupIndex, entry);
	}

	private void requestFocusLater(final View view) {
		// Posting defers the focus change until the current key dispatch has returned.
		view.post(new Runnable() {
			public void run() {
				view.requestFocus();
			}
		});
	}

	private void installFocusListener(View view, boolean hasTag) {
		view.setTag(listenerTagKey, hasTag ? (View.OnFocusChangeListener) view.getTag(listenerTagKey) : view.getOnFocusChangeListener());
		view.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				onFocusChanged(v, hasFocus);
			}
		});
	}

	private void refreshGroup(int group, ScreenView[] items) {
		// The group must already be registered and items must hold its view at the group's index;
		// its earlier mode is reused.
		registerGroup(groups.get(group).getMode(), group, items[group]);
	}

	private void onFocusChanged(View v, boolean hasFocus) {
		if (v != null) {
			if (v.getTag(listenerTagKey) != null) {
				// The saved listener is skipped when it is the one installed now, since calling it
				// would call back into this method.
				if (v.getOnFocusChangeListener() != v.getTag(listenerTagKey)) {
					((View.OnFocusChangeListener) v.getTag(listenerTagKey)).onFocusChange(v, hasFocus);
				}
			}
		}
		if (v != null) {
			if (!hasFocus) {
				focusLost = true;
			}
			else {
				lastFocusTime = System.currentTimeMillis();
				focusedView = v;
				v.setTag(tagKey, v.getTag(tagKey));
			}
		}
	}

	public void addGroup(int mode, FormViewOptions options, ScreenView item) {
		// The group index is the options' gap, so adding twice for one gap replaces the earlier
		// group.
		registerGroup(mode, options.getGap(), item);
	}

	public void updateGroup(int group, ScreenView[] items) {
		refreshGroup(group, items);
	}
}
