/*
 * Inflates a layout holding a counter value and a counter text, and offers setters to fill and
 * style them. setCounter styles and fills both views and hides the text when it is blank, unless
 * visibility is forced. setValue changes only the value. setColumnWeights places the two views
 * side by side by weight. Both views are bound in the constructor, so every setter relies on the
 * inflated layout containing both ids.
 */
package app.sync;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenlaro.client.android.app.demo.R;

import app.model2.Color2;

import app.ui.helpers.ViewStyleHelper;

import app.util.StringUtil;

public class SyncIndicatorView extends LinearLayout {

	private TextView counterValue;
	private TextView counterText;

	public SyncIndicatorView(Context context) {
		this(context, null);
	}

	public SyncIndicatorView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Inflate the layout at runtime
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.sync_indicator, this);

		bindViews();
		// Sets a fixed content description that accessibility services read for the whole view.
		setContentDescription("SyncIndicator");
	}

	private void bindViews() {
		counterValue = (TextView) findViewById(R.id.syncIndicatorCounterValue);
		counterText = (TextView) findViewById(R.id.syncIndicatorCounterText);
	}

	/**
	 * Update the content of this view.
	 */
	public void setCounter(String counterValueText, String counterText, Color2 valueFontStyle, Color2 textFontStyle,
			boolean counterTextVisible) {
		ViewStyleHelper.applyTextViewStyleAligned(counterValue, valueFontStyle, (byte) 2);
		counterValue.setText(counterValueText);

		ViewStyleHelper.applyTextViewStyleAligned(this.counterText, textFontStyle, (byte) 2);
		this.counterText.setText(counterText);

		// Blank text hides the label with GONE, which removes it from the layout, unless counterTextVisible is set.
		if (StringUtil.isBlank(counterText) && !counterTextVisible) {
			this.counterText.setVisibility(View.GONE);
		} else {
			this.counterText.setVisibility(View.VISIBLE);
		}
	}

	public void setValue(String value) {
		counterValue.setText(value);
	}

	/**
	 * Needs at least two entries: index 0 weights the text and index 1 weights the value. A width
	 * of 0 lets the weights share the space, so {1, 2} gives the text a third and the value two
	 * thirds. The text is right-aligned and the value left-aligned so they meet at the split.
	 */
	public void setColumnWeights(int[] columnWeights) {
		LinearLayout.LayoutParams counterTextParams = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT,
				columnWeights[0]);
		counterTextParams.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
		counterText.setLayoutParams(counterTextParams);
		counterText.setGravity(Gravity.RIGHT);

		LinearLayout.LayoutParams counterValueParams = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT,
				columnWeights[1]);
		counterValueParams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
		counterValue.setLayoutParams(counterValueParams);
		counterValue.setGravity(Gravity.LEFT);
	}
}
