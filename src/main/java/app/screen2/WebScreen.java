/*
 * Shows the URL of a QuizStatus screen as an underlined link, and hands YouTube, video and PDF
 * URLs to another app through an ACTION_VIEW intent. Construction builds the container in
 * setupView, which calls reloadContent. reloadContent clears the title, link and message views
 * and, only when the status is closed, runs initUrl to normalise or resolve the URL and set
 * urlValid, then loadContent to pick a label by URL kind. Outside dialog mode the content launches
 * at once; in dialog mode it launches when the user taps the link. If no app can handle the
 * intent, a message appears below the link.
 */
package app.screen2;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.TextView;

import app.bluetooth.callback.DisconnectCallback;
import app.bluetooth.callback.ReadCallback;
import app.bluetooth.callback.ShutdownCallback;
import app.core2.ZenlaroClientProxy;
import app.error.ProtocolException;
import app.events3.ErrorLog;
import app.form4.FormViewOptions;
import app.quiz.model.QuizStatus;
import app.radio.BaseScreenView;
import app.radio.ProgressDialog;
import app.storage2.FileUtils;
import app.ui.helpers.Size2;
import app.ui.helpers.ViewStyleHelper;
import app.ui.style.ViewFactory;
import app.url.UrlUtils;
import app.util.StringUtil;
import app.util.UrlChecker;
import screen.QuestionScreen;
import screen.ScreenHandler;

public abstract class WebScreen extends ScreenView implements DisconnectCallback, ShutdownCallback, ReadCallback, DialogInterface.OnCancelListener, View.OnClickListener {

	private final String TAG = WebScreen.class.getSimpleName();

	protected TextView titleView;
	protected TextView linkView;
	protected TextView messageView;
	protected ProgressDialog dialog;

	protected String url;

	protected boolean urlValid = false;
	protected final QuizStatus quizStatus;
	protected final QuestionScreen settings;
	protected ViewGroup container;

	public WebScreen(View contentLayout, FormViewOptions screenData, boolean dialog, ScreenHandler handler, BaseScreenView navigationListener, ErrorLog errorLog, QuestionScreen settings) {
		super(contentLayout, screenData, dialog, handler, navigationListener, errorLog);
		// screenData must be a QuizStatus, or the cast throws ClassCastException.
		this.quizStatus = (QuizStatus) screenData;
		this.settings = settings;
		// The first reloadContent runs inside setupView, during construction.
		setupView();
		setContentDescription("WebScreenView");
	}

	@Override
	public void onScreenHidden() {
		// Dismissal is posted to run on the UI thread.
		post(new Runnable() {
			@Override
			public void run() {
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
			}
		});
	}

	@Override
	public void applyUpdates() {
	}

	@Override
	public void beginUpdates() {
	}

	/**
	 * Shows a message on the screen unless a message is already shown.
	 *
	 * @param message the message to be shown
	 */
	protected void showMessage(final String message) {
		// Only the first message is added; later calls do not change its text while messageView is
		// set.
		if(messageView == null) {
			messageView = new TextView(getContext());
			messageView.setText(message);
			ViewStyleHelper.applyCompactPadding(messageView);
			ViewStyleHelper.applyTextStyleDefault(messageView, quizStatus.getFooterLayout());
			container.addView(messageView);
		}
	}

	protected void showLink(String message, boolean clickable) {
		// Removes the previous title, link and message before adding the new title and link.
		removeViews();

		titleView = ViewFactory.createStandardTextView();
		ViewStyleHelper.applyCompactPadding(titleView);
		ViewStyleHelper.applyTextStyleDefault(titleView, quizStatus.getFooterLayout());

		titleView.setText(message);

		container.addView(titleView);

		SpannableString spanString;
		// Only the displayed text drops the mnt segment; url itself is unchanged, so a click opens
		// the original.
		if(UrlUtils.isFileUrl(url)) {
			spanString = new SpannableString(this.url.replace("file://mnt/", "file://"));
		} else {
			spanString = new SpannableString(this.url);
		}
		spanString.setSpan(new UnderlineSpan(), 0, spanString.length(), 0);

		linkView = ViewFactory.createStandardTextView();
		linkView.setText(spanString);
		ViewStyleHelper.applyCompactPadding(linkView);
		ViewStyleHelper.applyTextStyleDefault(linkView, quizStatus.getFooterLayout());

		// The missing-file messages pass false, so their link does nothing.
		if(clickable) {
			linkView.setOnClickListener(this);
		}

		container.addView(linkView);
	}


	/**
	 * The branch order matters. YouTube is tested before video and PDF, and every invalid URL
	 * falls to the validation branch, so the last branch only sees valid URLs of none of these
	 * kinds.
	 */
	protected void loadContent() {
		if (urlValid && UrlUtils.isYoutubeUrl(url)) {
			showLink("Youtube", true);
			if (!isDialog) {			//if in navigation, we want to open without having to click first!
				openExternal();
			}
		} else if (urlValid && UrlUtils.isVideoUrl(url)) {
			// Video needs a local file URL whose file exists; the PDF branch below only checks
			// that the file exists.
			if (UrlUtils.isFileUrl(url) && FileUtils.exists(UrlUtils.getFilePath(url))) {
				showLink("Video", true);
				if (!isDialog) {  //if in navigation, we want to open without having to click first!
					openExternal();
				}
			} else {
				showLink("The provided link is pointing to a file that does not exist.", false);
			}

		} else if (urlValid && UrlUtils.isPdfUrl(url)) {
			if (FileUtils.exists(UrlUtils.getFilePath(url))) {
				showLink("PDF", true);
				if (!isDialog) {//if in navigation, we want to open without having to click first!
					openExternal();
				}
			} else {
				showLink("The provided link is pointing to a file that does not exist.", false);
			}
		} else if (!urlValid) {
			// A blank URL shows nothing at all.
			if (!StringUtil.isBlank(url)) {
				showLink(resources.strip("validation-error-url"), true);
			}
		} else {// Not url (file), not Youtube, not Video (3gp/mp4) -> Assume webpage
			openExternal();
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Lets the user start again by tapping the link after the progress dialog is cancelled.
		showLink(resources.strip("webview-canceled-loading"), true);
	}

	@Override
	public void onClick(View view) {
		// Clicks on other views, or on the link of a rejected URL, are ignored. The link views are
		// cleared before launching.
		if (view != null && view.equals(linkView) && urlValid) {
			removeViews();
			openExternal();
		}
	}

	/**
	 * A blank URL becomes an empty string. The URL is then either normalised or, for file URLs,
	 * resolved. If resolving fails, url keeps its unresolved value, and the failure goes to
	 * viewCreator only for row heights 12 and 32.
	 */
	protected void initUrl() {
		url = quizStatus.getUrl();

		if (StringUtil.isBlank(url)) {
			url = "";
		}
		if (UrlUtils.needsNormalization(url)) {
			url = UrlUtils.normalize(url);
		} else if (UrlUtils.isFileUrl(url)) {
			try {
				url = UrlUtils.resolveUrl(url);
			} catch (Exception e) {
				byte rowHeight = quizStatus.getRowHeight();
				if(rowHeight == 12) {
					viewCreator.handleException(new ProtocolException((short) 297, e.getMessage(), (byte) 2, quizStatus.getScreenId()));
				} else if(rowHeight == 32) {
					viewCreator.handleException(new ProtocolException((short) 298, e.getMessage(), (byte) 2, quizStatus.getScreenId()));
				}
			}
		}

		try {
			// An exception from either check counts as invalid.
			if (StringUtil.isBlank(url) || !isSupportedUrl(url)) {
				urlValid = false;
			} else {
				urlValid = true;
			}
		} catch (Exception e) {
			urlValid = false;
		}
	}

	protected void setupView() {
		// container must exist before reloadContent runs, since removeViews and showLink
		// add to and remove from it.
		if (isDialog) {
			// Dialog mode gets its own main layout plus a header button; otherwise the screen
			// header is set up before the content layout.
			container = ViewFactory.createComplexMainLayout(getContext());
			addView(container);
			addHeaderButton(quizStatus, container);
		} else {
			setupHeader(this.quizStatus);
			container = ViewFactory.createSimpleScreenContentLayout();
			addView(container);
		}

		reloadContent();
	}



	/**
	 * Returns true when the URL was blank or of a launchable kind, even if no app was found. It
	 * returns false, starting no activity, for any other URL.
	 */
	protected boolean openExternal() {
		if (StringUtil.isBlank(url)) {
			return true;
		}

		if (UrlUtils.isYoutubeUrl(url)) {
			Intent launchIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			try {
				ZenlaroClientProxy.getInstance().getActivity().startActivity(launchIntent);
			} catch (ActivityNotFoundException e) {
				showMessage("The current media format is not supported on your device, please download and install the Youtube app.");
			}
			return true;
		} else if (UrlUtils.isVideoUrl(url)) {
			// The MIME type is set only for mp4 and 3gp; any other video URL is launched with an
			// intent that carries no data.
			Intent launchIntent = new Intent(Intent.ACTION_VIEW);
			if (UrlUtils.isMp4Url(url)) {
				launchIntent.setDataAndType(Uri.parse(url), "video/mp4");
			} else if (UrlUtils.is3gpUrl(url)) {
				launchIntent.setDataAndType(Uri.parse(url), "video/3gp");
			}
			try {
				ZenlaroClientProxy.getInstance().getActivity().startActivity(launchIntent);
			} catch (ActivityNotFoundException e) {
				showMessage("The current media format is not supported on your device, please download and install a suitable app to play videos.");
			}
			return true;
		} else if(UrlUtils.isPdfUrl(url)) {
			Intent launchIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			try {
				ZenlaroClientProxy.getInstance().getActivity().startActivity(launchIntent);
			} catch (ActivityNotFoundException e) {
				showMessage("The current media format is not supported on your device, please download and install a suitable PDFViewer app.");
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * File URLs pass without further checks. http and https URLs must pass UrlChecker, and every
	 * other scheme is rejected.
	 */
	protected boolean isSupportedUrl(String url) {
		if (URLUtil.isFileUrl(url)) {
			return true;
		} else if (URLUtil.isHttpUrl(url) || URLUtil.isHttpsUrl(url)) {
			return UrlChecker.isAllowed(url);
		} else {
			return false;
		}
	}

	@Override
	public void reloadContent() {
		removeViews();

		// The URL and the content are set up only when the status is closed; otherwise the managed
		// views stay removed.
		if (quizStatus.isClosed()) {
			initUrl();
			loadContent();
		}
	}

	@Override
	public boolean isInteractive() {
		return false;
	}

	@Override
	public void refreshView() {
	}

	@Override
	public Object getEventData() {
		return null;
	}

	@Override
	public void clearState() {

	}

	@Override
	public boolean isReady() {
		return true;
	}

	@Override
	public void applyState(Size2 size) {

	}

	/**
	 * The fields keep their references after the views are removed.
	 */
	protected void removeViews() {

		if (messageView != null) {
			container.removeView(messageView);
		}
		if (titleView != null) {
			container.removeView(titleView);
		}
		if (linkView != null) {
			container.removeView(linkView);
		}
	}


}
