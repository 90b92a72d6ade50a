/*
 * Shows sync progress as a set of indicator views, one per KindEntry, plus a status line, a wait
 * message and a cancel button. handleData builds everything from a Reader2 model, and
 * updateIndicator and addIndicator change the indicators later, keyed by the entry's kind. Column
 * weights come from model.computeSpacing, with this screen as the text measurer. They are pushed
 * to every indicator whenever they are recomputed. Back, by key or footer, sends code 242 unless
 * the back key has been turned off with setBackButtonEnabled.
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

import app.bluetooth.callback.EventCallback;
import app.core2.ZenlaroClientProxy;
import app.events2.ChangeAcceptor;
import app.events2.ChangeTracker;
import app.events3.ErrorLog;
import app.events3.EventOptions;
import app.events3.ResultCallback2;
import app.kinds.KindEntry;
import app.layout.Reader2;
import app.text.TextMetrics;
import app.model2.Color2;
import app.navigation.NavigationListener;
import app.sync.SyncIndicatorView;
import app.text.TextWidthMeasurer;
import app.ui.helpers.DisplayUtils;
import app.ui.helpers.Size2;
import app.ui.helpers.ViewStyleHelper;
import app.ui.style.UiDimens;
import app.util.StringUtil;
import event.EventInfo;

import com.zenlaro.client.android.app.demo.R;
import com.zenlaro.client.android.ui.footer.FooterBar;

import java.util.Enumeration;
import java.util.Hashtable;

public class SyncProgressScreen extends BaseScreen implements NavigationListener, EventCallback, TextWidthMeasurer {

	private Reader2 model;
	private int[] columnWeights;
	private LinearLayout indicatorLayout;
	/**
	 * Keyed by KindEntry.getKind(); a second entry with the same kind replaces the first in the
	 * map, though both views stay in the layout and only the later one gets updates.
	 */
	private Hashtable<Byte, SyncIndicatorView> indicatorsByKey = new Hashtable<>();
	private FooterBar footerBar;

	private TextView waitText, statusText;
	/**
	 * Gates the back key; setBackButtonEnabled keeps it in step with the footer button.
	 */
	private boolean cancelEnabled = true;


	public SyncProgressScreen(EventOptions events, ErrorLog errorLog) {
		super(R.layout.sync_screen, events, errorLog, null);
	}

	private void refreshIndicators() {
		for (Enumeration<SyncIndicatorView> elements = indicatorsByKey.elements(); elements.hasMoreElements(); ) {
			SyncIndicatorView indicatorView = elements.nextElement();
			indicatorView.setColumnWeights(columnWeights);
		}
	}

	@Override
	public void bindData(Size2 size) {
		// Recomputed when the size changes: the decor width and twice 4 dp in pixels are passed to
		// computeSpacing, and the new weights go to every indicator.
		columnWeights = model.computeSpacing(ZenlaroClientProxy.getInstance().getDecorSize().getWidth(), (int) DisplayUtils.dpToPx(4)*2, this);
		for (Enumeration<SyncIndicatorView> elements = indicatorsByKey.elements(); elements.hasMoreElements(); ) {
			SyncIndicatorView indicator = elements.nextElement();
			indicator.setColumnWeights(columnWeights);
		}
		indicatorLayout.invalidate();
	}

	@Override
	public void setBackButtonText(String text) {
		footerBar.setBackButtonText(text);
	}

	@Override
	public void setStatusText(String text) {
		// The width is measured from the model's subtitle text, not from the text shown, so the
		// line keeps one width for every status message and wraps within it.
		int width = measure(model.getSubtitleText(),model.getFill());
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.gravity=Gravity.CENTER_HORIZONTAL;
		statusText.setLayoutParams(params);
		statusText.setText(text);
	}


	@Override
	public void handleEvent(ChangeTracker event, ResultCallback2 callback) {

		if (event instanceof ChangeAcceptor) {
			((ChangeAcceptor) event).apply(this);
		}
	}


	/**
	 * The counter must match a kind registered in handleData or addIndicator.
	 */
	@Override
	public void updateIndicator(Byte counter, String name, String value) {
		SyncIndicatorView indicator = indicatorsByKey.get(counter);
		indicator.setValue(value);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed even when cancelling is off, so it never reaches the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (cancelEnabled) {
				goBack();
			}
			return true;
		}
		return false;
	}

	@Override
	protected void handleData(EventInfo data) {
		model = (Reader2) data;

		ViewStyleHelper.buildHeaderBar(view, data, R.id.SyncScreenHeaderBar,null,null);

		// Computed before the indicators are built, since each one is given the weights as it is
		// made.
		columnWeights = model.computeSpacing(ZenlaroClientProxy.getInstance().getDecorSize().getWidth(), (int) DisplayUtils.dpToPx(4)*2, this);

		LinearLayout screen = findView(R.id.SyncScreen, LinearLayout.class);
		ViewStyleHelper.applyBackground(model.getStyle().getBackgroundColors(),screen);


		findView(R.id.SyncScreenSyncIcon, ImageView.class).setImageBitmap((Bitmap) model.getContent());
		indicatorLayout = findView(R.id.SyncIndicatorLayout, LinearLayout.class);

		KindEntry[] borders = model.getBorders();
		for (int i = 0; i < borders.length; i++) {
			SyncIndicatorView indicator=new SyncIndicatorView(getContext());

			KindEntry indicatorEntry = borders[i];

			indicator.setCounter(indicatorEntry.getTitle(), indicatorEntry.getKey(),model.getBottomColor(),model.getTopColor(), true);
			indicator.setColumnWeights(columnWeights);
			indicatorsByKey.put(indicatorEntry.getKind(), indicator);
			indicatorLayout.addView(indicator);
		}

		statusText=findView(R.id.SyncScreenSyncStatusTextView, TextView.class);

		statusText.setLines(2);
		statusText.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
			ViewStyleHelper.applyTextStyleDefault(statusText,model.getFill());
		// setStatusText is reused to size the status text and show the initial title.
		setStatusText(model.getTitleText());

		waitText=findView(R.id.SyncScreenSyncWaitTextView, TextView.class);
		ViewStyleHelper.applyTextViewStyleAligned(waitText,model.getOutline(),(byte) 2);
		// setWaitText is reused here to set the initial wait text and the matching visibility.
		setWaitText(model.getFooter());

		footerBar = findView(R.id.SyncScreenFooterBar, FooterBar.class);
		footerBar.setNavigationListener(this);
		footerBar.hideActionButtonLayout();

		footerBar.setBackButton(model.getLabel(),(Bitmap) data.getFont().getCancelIcon(false),(Bitmap) data.getFont().getCancelIcon(true));

		ViewStyleHelper.setupFooterBar(footerBar,model);
	}

	@Override
	public void addIndicator(KindEntry notification) {

	int width = ZenlaroClientProxy.getInstance().getDecorSize().getWidth();
	// Unlike handleData and bindData, this passes UiDimens.dashLengthLarge as the second argument.
	columnWeights = model.computeSpacing(width,UiDimens.dashLengthLarge, this);

		SyncIndicatorView indicator = new SyncIndicatorView(getContext());
		indicator.setCounter(notification.getTitle(), notification.getKey(),model.getBottomColor(),model.getTopColor(), true);
		// The map entry is added before refreshIndicators, so the new view gets the recomputed
		// weights along with all existing ones.
		indicatorsByKey.put(notification.getKind(), indicator);
		refreshIndicators();
		indicatorLayout.addView(indicator);
	}

	@Override
  public void goNext() {

  }

	@Override
	public void setBackButtonEnabled(boolean flag) {
		cancelEnabled = flag;
		footerBar.setBackButtonEnabled(flag);
	}

	@Override
	public void setWaitText(String notification) {

		// The wait text and the indicators swap places: a blank message hides the text and shows
		// the indicators, and any other message shows the text and hides them.
		waitText.setVisibility(StringUtil.isBlank(notification)?View.GONE:View.VISIBLE);
		waitText.setText(notification);
		indicatorLayout.setVisibility(StringUtil.isBlank(notification)?View.VISIBLE:View.GONE);
	}

	@Override
	public int measure(String text, Color2 style) {
		// Width of text in the given style, used by computeSpacing and by setStatusText.
		return TextMetrics.computeWidth(text, style, getContext());
	}


	@Override
	public void goBack() {
		// Code 242 is sent to the host; the key path checks cancelEnabled before calling here.
		sendCode(242);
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
