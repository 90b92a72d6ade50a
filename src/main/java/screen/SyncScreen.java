/*
 * Shows the sync icon, a title line, one indicator view per KindEntry and, below them, one text
 * line per Tier message framed by dividers. handleData builds all of it once from an
 * ExtendedSource model. bindData recomputes the column weights for a new size and pushes them to
 * the kept indicators. The only way forward is the OK button or the center, space or enter key,
 * each of which sends code 240 through goNext; back does nothing.
 */
package screen;

import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.core2.ZenlaroClientProxy;
import app.events2.ChangeTracker;
import app.events3.ErrorLog;
import app.events3.EventOptions;
import app.events3.ResultCallback2;
import app.kinds.KindEntry;
import app.kinds.Tier;
import app.layout.ExtendedSource;
import app.text.TextMetrics;
import app.model2.Color2;
import app.navigation.NavigationListener;
import app.sync.SyncIndicatorView;
import app.text.TextWidthMeasurer;
import app.ui.helpers.DisplayUtils;
import app.ui.helpers.Size2;
import app.ui.helpers.ViewStyleHelper;
import app.ui.style.UiDimens;
import event.EventInfo;

import com.zenlaro.client.android.app.demo.R;
import com.zenlaro.client.android.ui.footer.FooterBar;

import java.util.ArrayList;
import java.util.List;

public class SyncScreen extends BaseScreen implements NavigationListener, TextWidthMeasurer {

	private LinearLayout indicatorLayout;
	/**
	 * Kept so bindData can push new column weights; unlike the progress screen, the indicators
	 * here are not keyed and cannot be updated after handleData.
	 */
	private List<SyncIndicatorView> indicators = new ArrayList<>();

	private FooterBar footerBar;
	private int[] columnWeights;
	private ExtendedSource model;

	public SyncScreen(EventOptions options, ErrorLog errorLog) {
		super(R.layout.sync_screen, options, errorLog, null);
	}

	/**
	 * A thin full-width line in the style's divider color, inset on both sides by itemMinHeight,
	 * placed above and below the message lines.
	 */
	private View createDivider() {
		View v = new View(getContext());
		v.setBackgroundColor(model.getStyle().getDividerColor());
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiDimens.elevationTiny);
		params.rightMargin = params.leftMargin = UiDimens.itemMinHeight;
		params.topMargin = UiDimens.borderWidthSmall;
		params.bottomMargin = UiDimens.borderWidthMedium;
		v.setLayoutParams(params);
		return v;
	}


	@Override
	public void bindData(Size2 size) {
		// Decor width and twice 4 dp in pixels, the same inputs handleData uses, so a resize gives
		// weights consistent with the first layout.
		columnWeights = model.computeSpacing(ZenlaroClientProxy.getInstance().getDecorSize().getWidth(), (int) DisplayUtils.dpToPx(4.0F)*2, this);
		for (SyncIndicatorView indicator : indicators) {
			indicator.setColumnWeights(columnWeights);
		}
		indicatorLayout.invalidate();

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Center, space and enter all act as the OK button; any other key returns false and is
		// left to default handling.
		switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_SPACE:
			case KeyEvent.KEYCODE_ENTER:
				goNext();
				return true;
		}

		return false;
	}


	@Override
	protected void handleData(EventInfo data) {
		model = (ExtendedSource) data;
		// Weights are computed first because each indicator below is given them as it is created.
		columnWeights = model.computeSpacing(ZenlaroClientProxy.getInstance().getDecorSize().getWidth(), (int) DisplayUtils.dpToPx(4.0F)*2, this);

		ViewStyleHelper.buildHeaderBar(view, data, R.id.SyncScreenHeaderBar,null,null);

		LinearLayout screen = findView(R.id.SyncScreen, LinearLayout.class);
		ViewStyleHelper.applyBackground(model.getStyle().getBackgroundColors(),screen);

		LinearLayout mainContent = findView(R.id.SyncScreenMainContent, LinearLayout.class);

		indicatorLayout = findView(R.id.SyncIndicatorLayout, LinearLayout.class);

		TextView syncWaitTextView = findView(R.id.SyncScreenSyncWaitTextView, TextView.class);
		// The wait text is not used on this screen, so it stays hidden.
		syncWaitTextView.setVisibility(View.GONE);


		TextView statusTextView = findView(R.id.SyncScreenSyncStatusTextView, TextView.class);

		statusTextView.setLines(2);
		statusTextView.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		ViewStyleHelper.applyTextViewStyleAligned(statusTextView,model.getFill(),(byte) 2);
		statusTextView.setText(model.getTitleText());
		// The status line wraps its content and is centered, whereas the progress screen sizes it
		// from the measured subtitle width.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.gravity=Gravity.CENTER_HORIZONTAL;
		statusTextView.setLayoutParams(params);

		ImageView syncIcon = findView(R.id.SyncScreenSyncIcon, ImageView.class);
		syncIcon.setImageBitmap((Bitmap) model.getContent());

		KindEntry[] borders = model.getBorders();
		for (int i = 0; i < borders.length; i++) {
			SyncIndicatorView indicator = new SyncIndicatorView(getContext());
			KindEntry mapStatus = borders[i];
			indicator.setCounter(mapStatus.getTitle(), mapStatus.getKey(), model.getBottomColor(), model.getTopColor(), true);
			indicator.setColumnWeights(columnWeights);
			indicatorLayout.addView(indicator);
			indicators.add(indicator);
		}
		LinearLayout messageLayout = findView(R.id.SyncMessagesLayout, LinearLayout.class);
		Tier[] shapes = model.getShapes();

		// The message block is shown only when there is at least one message: a divider, the
		// lines, then a second divider; with none, the whole layout is hidden.
		if (shapes.length > 0){
			messageLayout.addView(createDivider());
		for (int i = 0; i < shapes.length; i++) {
			TextView msgTv = new TextView(getContext());
			msgTv.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			Tier shape = shapes[i];
			msgTv.setText(shape.getName());
			msgTv.setGravity(Gravity.CENTER_HORIZONTAL);
			ViewStyleHelper.applyCompactPadding(msgTv);
			ViewStyleHelper.applyTextViewStyleAligned(msgTv,model.getStroke(),(byte) 2);
			messageLayout.addView(msgTv);

		}
			messageLayout.addView(createDivider());
	}else{
		messageLayout.setVisibility(View.GONE);
	}

		footerBar = findView(R.id.SyncScreenFooterBar, FooterBar.class);
		footerBar.setNavigationListener(this);
		// Only an OK button is set; goBack is empty, so a back request from the footer does
		// nothing.
		footerBar.setOkButton(model.getHint(),(Bitmap) data.getFont().getOkIcon(false),(Bitmap) data.getFont().getOkIcon(true));
		ViewStyleHelper.setupFooterBar(footerBar,model);

	}

  @Override
  public void goBack() {
  }

	@Override
	public void goNext() {
		// Code 240 is sent to the host for both the footer OK and the confirm keys.
		sendCode(240);
	}

	@Override
	public int measure(String text, Color2 style) {
		// Text width in the given style, the measurer that computeSpacing uses for the columns.
		return TextMetrics.computeWidth(text, style, getContext());
	}

	@Override
	public void handleEvent(ChangeTracker event, ResultCallback2 callback) {

	}


	@Override
	public void setLoading(boolean loading) {

	}

	@Override
	public boolean hasChanges() {
		return true;
	}

	@Override
	public void cancelTasks() {

	}



}
