/*
 * Builds one settings row whose inner container holds either a label beside a checkbox, for a
 * BooleanOption, or a label above a one-line value text, for other options, with a thin divider
 * under it. The constructor only creates the empty container. bind creates the label, value view
 * and divider, so updateValue, hideDivider, setMargin and setPadding all depend on bind having
 * run. Each bind call appends a fresh set of child views.
 */
package app.dialog2;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import accessibility.AccessibilityHelper;
import app.core2.ViewUtils;
import app.list.SelectionItemView;
import app.model2.Border;
import app.model2.Canvas2;
import app.model2.Color2;
import app.model2.ValueSource;
import app.model4.ItemDataSource;
import app.ui.helpers.ViewStyleHelper;
import app.ui.style.UiDimens;
import app.ui.style.ViewFactory;
import app.util.StringUtil;
import options.BooleanOption;
import options.Option;

public class FieldRow extends LinearLayout {

	/**
	 * The inner container carries the highlight background, margins and padding; the divider is a
	 * sibling outside it, so its margins are set separately.
	 */
	private LinearLayout container;
	private TextView label;
	private View valueView;
	private View divider;

	public FieldRow(Context context) {
		super(context);

		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.gravity = Gravity.CENTER_VERTICAL;
		this.setLayoutParams(layoutParams);

		this.setClickable(true);
		this.setOrientation(LinearLayout.VERTICAL);

		container = new LinearLayout(this.getContext());
		layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.gravity = Gravity.CENTER_VERTICAL;
		container.setLayoutParams(layoutParams);
		container.setOrientation(LinearLayout.VERTICAL);
		this.addView(container);
	}

	public void bind(int itemId, ItemDataSource itemDataSource, Option value, ValueSource metrics, Canvas2 canvas, Color2 textColor) {
		// Set clickable background
		Drawable background;

		// The highlight is applied to the inner container, not the row, so the divider below it is
		// never highlighted.
		background = ViewFactory.createColorStateDrawable(0, canvas.getHighlightColor(), true);
		ViewUtils.setBackgroundDrawable(container, background);

		this.setId(itemId);

		this.label = new TextView(this.getContext());
		// This text is overwritten with value.getName() when updateValue runs at the end of bind.
		this.label.setText(itemDataSource.getText(itemId));
		this.label.setGravity(Gravity.CENTER_VERTICAL);

		LinearLayout.LayoutParams layoutParams;

		this.label.setMaxLines(1);
		this.label.setEllipsize(TextUtils.TruncateAt.END);

		if (value instanceof BooleanOption) {
			// Container layout for label and checkbox
			LinearLayout.LayoutParams containerLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			LinearLayout zeile = new LinearLayout(this.getContext());
			zeile.setLayoutParams(containerLayout);
			zeile.setMinimumHeight(UiDimens.rowMinHeight);
			zeile.setOrientation(LinearLayout.HORIZONTAL);
			zeile.setGravity(Gravity.CENTER_VERTICAL);

			// Reserve enough room for label display
			layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 4.0f);
			this.label.setLayoutParams(layoutParams);
			zeile.addView(this.label);

			// Checkbox with space around
			LinearLayout container = new LinearLayout(this.getContext());
			layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
			layoutParams.rightMargin = UiDimens.textPaddingMedium;
			layoutParams.gravity = Gravity.CENTER;

			container.setLayoutParams(layoutParams);

			SelectionItemView selector = new SelectionItemView(this.getContext(), SelectionItemView.ItemType.CHECKBOX_OPTIONS, -1, "",
					((BooleanOption) value).isChecked(), null,
					ViewFactory.createCheckableStateDrawable(false, metrics, canvas, true, false),
					0, true, null, null, "", false);

			container.addView(selector);
			zeile.addView(container);
			// valueView is kept so updateValue can cast it back to a SelectionItemView; its type
			// must match the option kind used at bind.
			this.valueView = selector;

			this.container.addView(zeile);

			if (AccessibilityHelper.isAccessibilityEnabled()) {
				AccessibilityHelper.makeAccessible(selector);
			}
		} else {
			layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			this.label.setLayoutParams(layoutParams);

			// Display label and value on top of each other
			LinearLayout frame = new LinearLayout(this.getContext());
			frame.setMinimumHeight(UiDimens.rowMinHeight);
			frame.setOrientation(LinearLayout.VERTICAL);
			frame.setGravity(Gravity.CENTER_VERTICAL);

			LinearLayout line1 = new LinearLayout(this.getContext());
			layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			line1.setLayoutParams(layoutParams);
			line1.setOrientation(LinearLayout.VERTICAL);
			line1.setGravity(Gravity.CENTER_VERTICAL);
			line1.addView(this.label);

			// The value line is a single ellipsized line shown under the label.
			TextView value2 = new TextView(this.getContext());
			layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			value2.setLayoutParams(layoutParams);
			this.valueView = value2;

			value2.setEllipsize(TextUtils.TruncateAt.END);
			value2.setLines(1);

			line1.addView(value2);
			frame.addView(line1);
			this.container.addView(frame);
		}

		this.updateValue(value, itemDataSource, textColor, itemId);

		// Create a dividing line below the row
		this.divider = new View(this.getContext());
		// The divider is a full-width line whose height is the minimum line width, colored with
		// the canvas divider color.
		this.divider.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, UiDimens.minLineWidth));
		this.divider.setBackgroundColor(canvas.getDividerColor());
		this.addView(this.divider);

		if (AccessibilityHelper.isAccessibilityEnabled()) {
			AccessibilityHelper.setAccessible(this, true, false);
		}
	}

	public void hideDivider() {
		this.divider.setVisibility(View.GONE);
	}

	public void updateValue(Option value, ItemDataSource itemDataSource, Color2 textColor, int itemId) {
		this.label.setText(value.getName());
		// The label's style and alignment come from the data source for the same item id used at
		// bind.
		ViewStyleHelper.applyTextViewStyleAligned(this.label, itemDataSource.getStyle(itemId), itemDataSource.getAlign(itemId));

		if (value instanceof BooleanOption) {
			boolean visible = ((BooleanOption) value).isChecked();
			SelectionItemView item = (SelectionItemView) this.valueView;
			// The checkbox is refreshed with the option's current checked state; a non-boolean
			// option here would fail the cast if the row was bound with a BooleanOption.
			item.refresh(visible, true, null, null, (byte) -1);

		} else {
			String valueText = value.label();
			TextView value2 = (TextView) this.valueView;
			value2.setText(valueText);

			ViewStyleHelper.applyTextViewStyleAligned(value2, textColor, (byte) 0);
			// A blank value removes the value line entirely (GONE), so the row shows only its
			// label.
			this.valueView.setVisibility(StringUtil.isBlank(valueText) ? View.GONE : View.VISIBLE);
		}
	}

	public void setMargin(Border border) {
		int leftMargin = ViewStyleHelper.getSpacingPx(border.getLeft());
		int topMargin = ViewStyleHelper.getSpacingPx(border.getTop());
		int rightMargin = ViewStyleHelper.getSpacingPx(border.getRight());
		int bottomMargin = ViewStyleHelper.getSpacingPx(border.getBottom());

		// The layout params are edited in place; each side is first converted to pixels.
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) this.container.getLayoutParams();
		layoutParams.leftMargin = leftMargin;
		layoutParams.topMargin = topMargin;
		layoutParams.rightMargin = rightMargin;
		layoutParams.bottomMargin = bottomMargin;

		// The divider gets only the horizontal margins, so it lines up with the content's left and
		// right edges.
		layoutParams = (LinearLayout.LayoutParams) this.divider.getLayoutParams();
		layoutParams.leftMargin = leftMargin;
		layoutParams.rightMargin = rightMargin;
	}

	public void setPadding(Border border) {
		// Padding goes on the inner container, inside its background.
		ViewStyleHelper.applyPaddingToViews(border, this.container);
	}
}
