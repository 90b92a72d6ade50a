/*
 * Shows a configured PDF document inside a screen, in one of two ways: it renders the file in-app
 * with a page viewer and a thumbnail strip, or, when native rendering is off, it shows a link that
 * hands the file to an external viewer. reloadContent is the central entry point. It tears down
 * earlier views and resolves the document reference into either a remote URL or a local path, then
 * either starts a cancellable download or calls loadDocument directly. A finished download goes
 * through onComplete, which points localPath at the downloaded file and calls loadDocument.
 * Temporary copies made for downloads, decryption and external viewing collect in tempFiles and
 * are deleted in onScreenHidden. A draggable email button shares a copy of the file, and the
 * thumbnail and page-info overlays hide themselves through a delayed handler message.
 */
package app.tablescreen;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import app.screen2.ScreenView;
import app.form4.FormViewOptions;
import screen.ScreenHandler;
import app.radio.BaseScreenView;
import app.radio.ProgressDialog;
import app.events3.ErrorLog;
import app.quiz.model.QuizExtended;
import app.storage2.DownloadTask;
import app.storage2.DownloadTask.DownloadListener;
import app.storage2.FileUtils;
import app.bluetooth.callback.DisconnectCallback;
import app.bluetooth.callback.ReadCallback;
import app.bluetooth.callback.ShutdownCallback;
import search.SearchListener;
import search.SearchBarView;
import app.ui.header.SwitchViewListener;
import pdflistener.PdfViewEventListener;
import accessibility.AccessibilityHelper;
import pdfview.LinkEvent;
import app.ui.style.ViewFactory;
import app.ui.helpers.ViewStyleHelper;
import app.ui.helpers.Size2;
import app.core2.ZenlaroClientProxy;
import app.core2.ViewUtils;
import app.util.StringUtil;
import app.util.UrlChecker;
import app.model2.Color2;
import transfer.TransferRequest;
import app.files2.FileCopier;
import app.error.ProtocolException;

import com.zenlaro.client.android.app.demo.R;
import com.zenlaro.client.android.ui.commons.ZenlaroCompoundButton;
import com.zenlaro.client.android.ui.pdf.PDFThumbView;
import com.zenlaro.client.android.ui.pdf.PDFViewer;
import com.radaee.pdf.Document;
import com.radaee.pdf.Global;
import com.radaee.pdf.Page;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The class is its own listener for download callbacks, progress-dialog cancel, search queries,
 * viewer events, touches and clicks, so every one of these callbacks shares the fields below.
 */
public class PdfScreenView extends ScreenView implements DisconnectCallback, ShutdownCallback, ReadCallback, DownloadListener,
		DialogInterface.OnCancelListener, SearchListener, SwitchViewListener, PdfViewEventListener, View.OnTouchListener, View.OnClickListener {

	/** Number of pixels the user needs to drag to make a movement. */
	private static final int touchSlop = 15;

	/**
	 * Distance between the raw touch point and the email button's left/top margins, captured on
	 * ACTION_DOWN so ACTION_MOVE keeps the same grab point under the finger. Example: a touch at
	 * raw x 300 with leftMargin 250 gives an offset of 50, and a move to x 340 then sets
	 * leftMargin to 290.
	 */
	private int dragOffsetX;
	private int dragOffsetY;

	private static final String TAG =PdfScreenView.class.getSimpleName();

	/**
	 * The hideHandler message code. toggleThumbView, onTouch and onPdfPageChanged each remove any
	 * pending one before sending a new one 3000 ms ahead, so only the latest schedule fires.
	 */
	private static final int MSG_HIDE = 2;

	// Self
	private final QuizExtended settings;
	/**
	 * Read once at construction; later reloads use this value even if settings change.
	 */
	private final boolean showToolbar;

	/**
	 * Hides the thumbnail strip and the page-info label together, but only if the strip is still
	 * shown when the delayed message arrives. Created with the no-argument constructor, so it runs
	 * on the looper of the thread that builds this view.
	 */
	protected final Handler hideHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (MSG_HIDE == msg.what && thumbView.isShown()) {
				thumbView.setVisibility(View.INVISIBLE);
				pageInfoView.setVisibility(View.INVISIBLE);
			}
		}
	};
	/**
	 * Parent of every content view (messages, errors, search bar, PDF layout). In dialog mode it
	 * is this view itself; otherwise it is a separate layout below the header.
	 */
	private ViewGroup container;
	/**
	 * True only when native rendering was requested and accessibility is off. It chooses between
	 * in-app rendering and the external viewer, and it picks the cache directory for downloads.
	 */
	private final boolean nativeRendering;

	// View
	private PDFViewer pdfViewer;
	private PDFThumbView thumbView;
	private TextView pageInfoView;
	private RelativeLayout pdfLayout;
	private Document pdfDocument;
	private LinearLayout toolbarLayout;
	private TextView errorView;
	private TextView linkTextView;
	private TextView searchMessageView;

	// Modus
	private String localPath;
	/**
	 * Set by resolveDocumentSource for remote documents. A non-null value makes reloadContent
	 * download before loading; getDownloadURL returns it.
	 */
	private URL remoteUrl;
	/**
	 * Base text of the progress dialog; onProgress appends the current progress below it.
	 */
	private String downloadMessage;
	private ProgressDialog progressDialog;
	private AsyncTask<DownloadListener, Integer, Void> downloadTask;
	/**
	 * Files created for this screen. All of them are deleted in onScreenHidden, and trimTempFiles
	 * drops the oldest entry when their total size grows too large.
	 */
	private List<File> tempFiles = new ArrayList<>();

	// Emailing
	private boolean emailEnabled;

	private ImageView emailButton;

	/**
	 * Copy made by sendEmail in the app's files directory. It is not in tempFiles, so
	 * onScreenHidden deletes it on its own.
	 */
	private File tempFile;

	/**
	 * Touch-down coordinates, compared with the ACTION_UP coordinates to tell a tap from a drag.
	 */
	private float lastTouchDownX;
	private float lastTouchDownY;

	/**
	 * Right and bottom margins applied to the email button while it is dragged and after a
	 * configuration change.
	 */
	private int eMarginRight;
	private int eMarginBottom;

	/**
	 * The settings must be a QuizExtended, or the cast below throws. setupPdfView runs last, so it
	 * sees showToolbar and nativeRendering already set; it also triggers the first reloadContent.
	 */
	public PdfScreenView(final View rootView, final FormViewOptions newSettings, final boolean hideHeaderButton,
						 final ScreenHandler screenHandler, final BaseScreenView baseScreenView, final boolean useNativePdfRendering,
						 ErrorLog errorLog) {
		super(rootView, newSettings, hideHeaderButton, screenHandler, baseScreenView, errorLog);

		this.settings = (QuizExtended) newSettings;
		this.showToolbar = settings.isSearchBarEnabled();
		// With accessibility on, the document always goes through the external-viewer path.
		this.nativeRendering = useNativePdfRendering && !AccessibilityHelper.isAccessibilityEnabled();

		setupPdfView();
		setContentDescription("PDFScreenView");
	}

	/**
	 * Called from loadDocument only after pdfLayout has been inflated, since the button is looked
	 * up inside it.
	 */
	private void setupEmailButton() {
		emailButton = (ImageView) pdfLayout.findViewById(R.id.sendEmailButton);
		Bitmap emailIcon = (Bitmap) settings.getIcons().getEmailIcon(false);
        Bitmap emailIconPressed = (Bitmap) settings.getIcons().getEmailIcon(true);
		emailButton.setImageDrawable(ViewFactory.createBitmapStateDrawable(emailIcon,emailIconPressed));
		// Masking with 0x7fffffff clears the top alpha bit, so an opaque 0xFF alpha becomes 0x7F,
		// roughly half transparent.
		emailButton.setBackgroundColor(settings.getStyle().getBackgroundColor() & 0x7fffffff);

		if (!emailEnabled) {
			emailButton.setVisibility(View.INVISIBLE);
		} else {
			emailButton.setVisibility(View.VISIBLE);
		}

		// A touch listener rather than a click listener, so onTouch can handle both dragging and
		// tapping.
		emailButton.setOnTouchListener(this);

	}

	/**
	 * True when neither axis moved more than touchSlop. Example: from (100,200) to (110,214) the
	 * differences are 10 and 14, a tap; to (116,200) the x difference is 16, a drag.
	 */
	private boolean isTapGesture(float startX, float endX, float startY, float endY) {
		float diffX = Math.abs(startX - endX);
		float diffY = Math.abs(startY - endY);
		return !(diffX > touchSlop) && !(diffY > touchSlop);
	}

	/**
	 * Copies the document into the app files directory under its base name (the text after the
	 * last '/') and reuses that copy if it already exists. It then shares the copy through the
	 * packageName + ".fileprovider" authority. If the copy fails, nothing is sent. For ".enc"
	 * sources localPath already names the decrypted copy.
	 */
	private void sendEmail() {
		String filename = localPath.substring(localPath.lastIndexOf("/") + 1);
		String tmpname = getContext().getFilesDir() + "/" + filename;
		tempFile = new File(tmpname);

		if (!tempFile.exists()) {
			try {
				FileUtils.copyFile(new File(localPath), tempFile);
			} catch (IOException e) {
				Log.e(TAG, Log.getStackTraceString(e));
				return;
			}
		}

		try {
			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Subject");
			emailIntent.setType("plain/text");

			// FileProvider throws if the file lies outside the provider's configured paths; the
			// catch below only logs it.
			Uri uri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", tempFile);

			ArrayList<Uri> uris = new ArrayList<>();
			uris.add(uri);
			emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

			ZenlaroClientProxy.getInstance().getActivity().startActivity(Intent.createChooser(emailIntent, "Email:").addFlags(
					Intent.FLAG_ACTIVITY_NEW_TASK));
		} catch (Exception e) {
			Log.e(TAG, Log.getStackTraceString(e));
		}

	}

	/**
	 * Opens the PDF with a third-party application.
	 */
	private void openExternally() {

		// Without a local path there is nothing to open.
		if (StringUtil.isBlank(localPath)) {
			return;
		}
		File file;

		// Internal documents are first copied to the external cache as tmpdocument.pdf so another
		// app can read them; the copy is tracked in tempFiles for later deletion.
		if (settings.isInternalDocument()) {
			file = new File(getContext().getExternalCacheDir(), "tmpdocument.pdf");
			try {
				FileUtils.copyFile(new File(localPath), file);
				tempFiles.add(file);
			} catch (IOException e) {
				Log.e(TAG, Log.getStackTraceString(e));
			}
		} else {
			file = new File(localPath);
		}
		// With accessibility on, opening is delegated to the client proxy; otherwise an
		// ACTION_VIEW intent grants read permission and keeps the viewer out of history.
		if (AccessibilityHelper.isAccessibilityEnabled()) {
			ZenlaroClientProxy.getInstance().openFile(file);
		} else {
			Uri path = ViewUtils.getFileUri(getContext(), file);
			Intent viewIntent = new Intent(Intent.ACTION_VIEW);
			viewIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			viewIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			viewIntent.setDataAndType(path, "application/pdf");
			try {
				ZenlaroClientProxy.getInstance().getActivity().startActivity(viewIntent);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(getContext(), "No Application Available to View PDF", Toast.LENGTH_SHORT).show();
				Log.e(TAG, Log.getStackTraceString(e));
			}
		}

	}

	/**
	 * Creates the message and link views only once and reuses them; reloadContent takes them out
	 * of container first, so each call here adds them again. The style color is applied only at
	 * creation, so later backgroundColor arguments do not change it.
	 */
	private void addMessageViews(String message, Color2 backgroundColor, String linkText, boolean hasLink) {
		if (null == searchMessageView) {
			// Info Message
			searchMessageView = ViewFactory.createStandardTextView();
			ViewStyleHelper.applyCompactPadding(searchMessageView);
			ViewStyleHelper.applyTextStyleDefault(searchMessageView, settings.getMessageColor());
		}

		searchMessageView.setText(message);
		// An empty message adds no message view, only the link.
		if (!StringUtil.isBlank(message)) {
			container.addView(searchMessageView);
		}

		// Link Message
		SpannableString content = new SpannableString(linkText);
		content.setSpan(new UnderlineSpan(), 0, content.length(), 0);

		if (null == linkTextView) {
			linkTextView = ViewFactory.createStandardTextView();
			ViewStyleHelper.applyCompactPadding(linkTextView);
			ViewStyleHelper.applyTextStyleDefault(linkTextView, backgroundColor);
		}
		linkTextView.setText(content);
		// Every call in this class passes true, so the link always routes clicks to onClick.
		if (hasLink) {
			linkTextView.setOnClickListener(this);
		}
		container.addView(linkTextView);
	}

	/**
	 * Returns the destination file for the downloaded document.
	 *
	 * @return The destination file.
	 */
	private File getDownloadFile() throws Exception {
		String filename = this.getDownloadURL().getHost() + "." + URLUtil.guessFileName(this.getDownloadURL().getPath(), null,
				null);
		File file;

		// Without native rendering the file goes to external cache so an external viewer can read
		// it; otherwise it goes to the private cache.
		if (!nativeRendering) {
			file = new File(getContext().getExternalCacheDir(), filename);
		} else {
			file = new File(getContext().getCacheDir(), filename);
		}
		// Registered only once, so repeated calls for the same URL do not grow the list.
		if (!tempFiles.contains(file)) {
			tempFiles.add(file);
		}

		// getExternalCacheDir returns null when external storage is unavailable. The file then has
		// a bare relative path without the package name, and this check turns that into an error.
		if (!file.getAbsolutePath().contains(getContext().getPackageName())) {
			throw new Exception("noPDF-Client requires external SDCARD to download external documents from the internet.");
		}
		return file;
	}

	/**
	 * Returns the filesystem path for the downloaded document.
	 *
	 * @return The path.
	 */
	private String getDownloadPath() throws Exception {
		return getDownloadFile().getAbsolutePath();
	}

	/**
	 * Only the external-viewer mode forwards download errors to the view creator; in native mode
	 * they are not reported here.
	 */
	private void reportDownloadError(Exception e) {
		if (!nativeRendering) {
			ProtocolException excObj = new ProtocolException(
					(short) 0x126, "Error on downloading file from " + this.settings.getDocumentReference() + ": " + e.getMessage());
			viewCreator.handleException(excObj);
		}
	}

	/**
	 * Resolves the document source and sorts out all invalid URLs and
	 * references.
	 */
	private void resolveDocumentSource() {

		// A malformed remote reference makes new URL throw; the catch shows an inline error and
		// reports it. A reference that is neither remote, local nor internal leaves both sources
		// null, so reloadContent loads nothing.
		try {
			// localPath is cleared on every call. remoteUrl is cleared only by
			// reloadContent.
			localPath = null;
			String reference = this.settings.getDocumentReference();
			if (StringUtil.isBlank(reference)) {
				return;
			}
			if (this.settings.isRemoteDocument()) {
				this.remoteUrl = new URL(reference);
			} else if (this.settings.isLocalDocument() || this.settings.isInternalDocument()) {
				localPath = reference;
			}
		} catch (final Exception e) {
			showError(resources.strip("document-invalid-reference") + ": " + this.settings.getDocumentReference());
			ProtocolException excObj = new ProtocolException(
					(short) 0x126, "InvalidDocumentReference: " + e.getMessage(), (byte) 2);
			viewCreator.handleException(excObj);
		}
	}

	private void setupPdfView() {

		// The PDF library is initialised only when pages will be rendered in-app.
		if (nativeRendering) {
			Global.Init(ZenlaroClientProxy.getInstance().getActivity());
		}

		// Must be read before reloadContent below, because setupEmailButton uses it when the
		// document loads.
		this.emailEnabled = (boolean) this.settings.getAttribute(7);
		// In dialog mode the header button and content stack vertically in this view; otherwise
		// the header comes first and a weighted container fills the rest.
		if (isDialog) {
			setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1.0f));
			this.setOrientation(VERTICAL);
			container = this;
			addHeaderButton(this.settings, this);
		} else {
			setupHeader(this.settings);
			container = ViewFactory.createComplexMainLayout(getContext());
			container.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1.0f));
			this.addView(container);
		}
		addTextLabel(this.settings.getLabel(), container);
		this.reloadContent();
	}

	/**
	 * Reuses errorView between calls; reloadContent clears it, so each reload builds a fresh one.
	 */
	private void showError(final String error) {
		removeView(pdfLayout);

		if (null == errorView) {
			// Info Message
			errorView = ViewFactory.createStandardTextView();
			ViewStyleHelper.applyCompactPadding(errorView);
			ViewStyleHelper.applyTextStyleDefault(errorView, settings.getMessageColor());
		}
		errorView.setText(error);

		container.addView(errorView);
	}

	/**
	 * For downloads, an existing but zero-length file counts as a failed download. The exception
	 * thrown inside the try is caught right below, reported, and loading stops.
	 */
	private void loadDocument() {

        /*
        Report an empty downloaded file as a download error.
		 */
		if (getDownloadURL() != null) {
			try {
				File file = getDownloadFile();
				if (file != null && file.exists() && file.length() == 0) {
					showError(resources.strip("document-download-failed") + ": " + this.settings.getDocumentReference());
					throw new Exception("Error accessing temporary file: " + file.getAbsolutePath());
				}
			} catch (Exception e) {
				reportDownloadError(e);
				return;
			}
		}

		if (StringUtil.isBlank(this.localPath)) {
			return;
		}

		// External-viewer mode shows the link (the message is empty, so only the link) and,
		// outside dialogs, opens the file at once.
		if (!nativeRendering) {
			addMessageViews("", settings.getLinkColor(), settings.getLinkText(), true);
			if (!isDialog) {
				openExternally();
			}
			return;
		}

		if (pdfDocument != null) {
			pdfDocument.a();
		}
		pdfDocument = new Document();

		File tempFile = null;
		try {
			// An ".enc" file is decrypted to a plain temporary copy and localPath is switched to
			// that copy. The copy is kept in tempFiles and deleted when the screen is hidden.
			if (localPath.endsWith(".enc")) {
				File encryptedFile = new File(localPath);
				tempFile = FileCopier.decryptToPlainFile(getContext(), encryptedFile, false);
				localPath = tempFile.getAbsolutePath();
				tempFiles.add(tempFile);
			}
		} catch (Exception e) {
			Log.e(TAG, Log.getStackTraceString(e));
		}
		// Starts at -3, so an exception from the f call falls through to the invalid-or-damaged
		// message.
		int ret = -3;
        try {
            ret = pdfDocument.f(this.localPath, this.settings.getPassword());
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }

		// The codes -10, -3, -2 and -1 each show their message; other non-zero codes show nothing
		// but still stop rendering below.
		switch (ret) {
			case -10:
				showError(this.resources.strip("document-access-denied"));
				break;
			case -3:
				showError(this.resources.strip("document-invalid-damaged"));
				break;
			case -2:
				showError(this.resources.strip("document-unknown-encryption"));
				break;
			case -1:
				showError(this.resources.strip("document-password-invalid"));
				break;
			default:
				break;
		}
		// Abort rendering on any error
		if (ret != 0) {
			return;
		}

		// Added before pdfLayout, so the search bar sits above the pages in container.
		if (this.showToolbar) {
			this.addSearchBar(getContext(), container, this, false);
		}
		pdfLayout = (RelativeLayout) ZenlaroClientProxy.getInstance().getLayoutInflater()
				.inflate(R.layout.pdf_relative_layout, null);
		pdfViewer = (PDFViewer) pdfLayout.findViewById(R.id.PDFView);
		pdfViewer.setPDFViewEventListener(this);

		setupEmailButton();

		thumbView = (PDFThumbView) pdfLayout.findViewById(R.id.PDFThumb);
		thumbView.setPDFViewEventListener(this);
        pageInfoView = ((TextView) pdfLayout.findViewById(R.id.PDFPageInfo));
        ViewStyleHelper.setTextGravity(pageInfoView, (byte) 2);
        ViewStyleHelper.applyTextStyleWithFallback(pageInfoView, new Color2((byte) 1, (byte) 1), Color.WHITE);
		pageInfoView.setTextColor(Color.WHITE);
		// 0x60 << 24 is 0x60000000: black with alpha 96 of 255, about 38 percent opaque.
		pageInfoView.setBackgroundColor(0x60 << 24);
		thumbView.setOnTouchListener(this);

		container.addView(pdfLayout);
		// Both overlays start hidden and appear only through toggleThumbView.
		thumbView.setVisibility(View.INVISIBLE);
		pageInfoView.setVisibility(View.INVISIBLE);

		if (pdfDocument != null) {
			// Opens at page 0 in the library's global view mode, and the thumbnails start at page
			// 0 too.
			pdfViewer.open(pdfDocument, Global.getViewMode(), 0);
			thumbView.loadDocument(pdfDocument, 0x60 << 24);
			thumbView.goToPage(0);
		}
	}

	/**
	 * Page numbers arrive zero-based and are shown plus one, so page index 4 is shown as 5.
	 */
	private void updatePageInfo(int pageNumber) {
		if (null != pageInfoView) {
			pageInfoView.setText(resources.strip("document-page") + " " + ((pageNumber +1) + "/" + pdfDocument.c()));
			pageInfoView.invalidate();
		}
	}

	/**
	 * When the tracked files total more than 100 MiB (104,857,600 bytes), deletes only the first,
	 * oldest-added entry per call. Example: 60 MB + 50 MB = 110 MB removes the 60 MB file and
	 * leaves 50 MB. Called after each completed download.
	 */
	private void trimTempFiles() {
		long sumFileLength = 0;
		for (File file : tempFiles) {
			sumFileLength += file.length();
		}
		if (sumFileLength > (1024 * 1024 * 100) && tempFiles.size() > 0) {
			tempFiles.get(0).delete();
			tempFiles.remove(0);
		}
	}

	/**
	 * Does nothing until a non-blank query has been stored; 1 steps forward and -1 steps back.
	 */
	public void nextSearchHit() {
		if (null != pdfViewer && !StringUtil.isBlank(searchValue)) {
		    pdfViewer.findNext(1);
			pdfViewer.findFocus();
		}
	}

	public void previousSearchHit() {
		if (null != pdfViewer && !StringUtil.isBlank(searchValue)) {
			pdfViewer.findNext(-1);
			pdfViewer.findFocus();
		}
	}

	/**
	 * Creates the search toolbar on first invocation and attaches it to the
	 * given parent view.
	 */
	protected void addSearchBar(Context context, ViewGroup parent, SearchListener searchListener,boolean showMatchingFields) {

		// Built once and cached; later calls only re-attach it. reloadContent detaches it first,
		// so it is never added to a parent twice.
		if (this.toolbarLayout == null) {

			this.toolbarLayout = new LinearLayout(this.getContext());
			this.toolbarLayout.setOrientation(HORIZONTAL);
			this.toolbarLayout.setGravity(Gravity.CENTER_VERTICAL);

			CompoundButton prevButton = new ZenlaroCompoundButton(getContext());
			Bitmap prevIcon = (Bitmap) this.fieldConfig.getPreviousIcon(false);

			Bitmap prevIconPressed = (Bitmap) this.fieldConfig.getPreviousIcon(true);
			ViewUtils.setButtonDrawable(prevButton, ViewFactory.createBitmapStateDrawable(prevIcon, prevIconPressed));

			prevButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					previousSearchHit();
				}
			});
			this.toolbarLayout.addView(prevButton);

			// Wrap the search-toolbar view in its own layout container, and
			// give it a weight of 8
			LinearLayout toolbarSurrounder = new LinearLayout(this.getContext());
			// Weight 8 against the buttons' default weight of 0 gives the search field the width
			// left between the two buttons.
			toolbarSurrounder.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT, 8.0f));
			SearchBarView bar = createSearchBar(context, searchListener, showMatchingFields);
			bar.removeViewAt(0);
			toolbarSurrounder.addView(bar);

			if (this.settings.isSearchAutoFocus()) {
				bar.focusAndShowKeyboard();
			}
			this.toolbarLayout.addView(toolbarSurrounder);

			CompoundButton nextButton = new ZenlaroCompoundButton(getContext());
			Bitmap nextIcon = (Bitmap) this.fieldConfig.getNextIcon(false);
			Bitmap nextIconPressed = ((Bitmap) this.fieldConfig.getNextIcon(true));
			ViewUtils.setButtonDrawable(nextButton, ViewFactory.createBitmapStateDrawable(nextIcon, nextIconPressed));

			nextButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					nextSearchHit();
				}
			});
			this.toolbarLayout.addView(nextButton);
		}
		parent.addView(this.toolbarLayout);
	}

	@Override
	public void onProgress(int progress) {
		if ((null != progressDialog) && progressDialog.isShowing()) {
			String progressText;
			// A non-negative value is a percentage. A negative value is turned into kilobytes as
			// -progress/100/1024: -10240000 becomes 10240000/100 = 102400, and 102400/1024 = 100
			// kB.
			if (progress >= 0) {
				progressText = progress + " %";
			} else {
				progressText = (-progress / 100 / 1024) + " kB";
			}
			this.progressDialog.updateMessage(this.downloadMessage + "\n" + progressText, null);
		}
	}

	// ///////////////////////////////////////////////////////////////////////////
	// Interface Methods
	// ///////////////////////////////////////////////////////////////////////////

	private String searchValue;

	@Override
	public void onSearchQuery(View source, String searchValue) {
		Log.d(TAG, "onSearchValueChanged: " + searchValue);
		this.searchValue = searchValue;
		// A blank query is stored but not searched, so nextSearchHit and previousSearchHit then do
		// nothing. A real query jumps straight to its first hit.
		if (!StringUtil.isBlank(searchValue) && null != pdfViewer) {
			pdfViewer.search(searchValue, false, false);
			nextSearchHit();
		}
	}

	@Override
	public boolean isInteractive() {
		return false;
	}

	@Override
	public void onScreenHidden() {

        // Deletes the files but leaves their entries in tempFiles. A later reload then finds the
        // download file missing and fetches it again.
        try {
			if (tempFile != null && tempFile.exists()) {
                tempFile.delete();
            }
		} catch (Exception e) {
			Log.e(TAG, Log.getStackTraceString(e));
        }

        try {
			for (int i = 0; i < tempFiles.size(); i++) {
				tempFiles.get(i).delete();
			}
		} catch (Exception e) {
			Log.e(TAG, Log.getStackTraceString(e));
		}

		if (null != this.downloadTask) {
			this.downloadTask.cancel(true);
		}

		// Viewer teardown is posted to the view's message queue, so it runs after the current
		// event has finished.
		this.post(new Runnable() {
			@Override
			public void run() {
				if ((null != progressDialog) && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}

				if (null != thumbView) {
					thumbView.release();
				}

				if (null != pdfViewer) {
					pdfViewer.close();
				}

				Global.RemoveTmp();

			}
		});
	}

	@Override
	public URL getDownloadURL() {
		return this.remoteUrl;
	}

	@Override
	public FileOutputStream getOutputFile() {
		FileOutputStream result = null;

		// Replaces any earlier file with an empty one. On failure the error is reported and null
		// is returned.
		try {
			File targetFile = getDownloadFile();
			if (targetFile.exists()) {
				targetFile.delete();
			}
			targetFile.createNewFile();
			result = new FileOutputStream(targetFile);
		} catch (Exception e) {
			reportDownloadError(e);
		}

		return result;
	}

	@Override
	public void onSwitchViewClicked() {
	}

	@Override
	public TransferRequest getProxySettings() {
		return this.settings.getProxySettings();
	}

	@Override
	public boolean canNavigate(boolean strict) {
		return true;
	}

	@Override
	public boolean isReady() {
		return true;
	}

	@Override
	public Object getEventData() {
		return null;
	}

	@Override
	public void toggleThumbView(int thumbGotoPage) {

		// If the strip is shown, it is hidden and the pending auto-hide is cancelled. Otherwise,
		// once a viewer exists, the strip jumps to the page, shows, and hides itself after 3
		// seconds.
		notifyDone();

		if (thumbView.isShown()) {
			hideHandler.removeMessages(MSG_HIDE);
			thumbView.setVisibility(View.INVISIBLE);
			pageInfoView.setVisibility(View.INVISIBLE);

		} else {
			if (pdfViewer != null) {
				thumbView.goToPage(thumbGotoPage);
				updatePageInfo(thumbGotoPage);
				Log.d(TAG, "openedThumbView ... set thumbGotoPage: " + thumbGotoPage);
				thumbView.setVisibility(View.VISIBLE);
				pageInfoView.setVisibility(View.VISIBLE);

				Message msg = Message.obtain(hideHandler, MSG_HIDE);
				hideHandler.sendMessageDelayed(msg, 3000);
			}
		}
	}

	@Override
	public void applyState(Size2 state) {
		// Hides both overlays whatever the state, and each is checked for null since they exist
		// only after a native load.
		if (null != thumbView) {
			thumbView.setVisibility(View.INVISIBLE);
		}

		if (null != pageInfoView) {
			pageInfoView.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void clearState() {
	}

	@Override
	public void refreshView() {
	}

	// ///////////////////////////////////////////////////////////////////////////
	// PDFViewer Events
	// ///////////////////////////////////////////////////////////////////////////

	@Override
	public void applyUpdates() {
	}

	@Override
	public void beginUpdates() {
	}

	@Override
	public void onPageRendered() {

	}

	@Override
	public void onPageTapped(int pageno) {
		notifyDone();
	}

	@Override
	public void onPageSelected(int pageno) {
		// Keeps the main viewer, the thumbnails and the page label on the same page.
		if (pdfViewer != null) {
			pdfViewer.goToPage(pageno);
		}
		this.thumbView.goToPage(pageno);
		updatePageInfo(pageno);
	}

	@Override
	public void onLinkClicked(LinkEvent event, Page.a_2 link) {

		// Opens the link target in another app only when it passes UrlChecker; goToLink is called
		// whenever link is non-null.
		if (link != null) {
			String linkUri = link.c();
			if (!StringUtil.isBlank(linkUri)) {
				if (UrlChecker.isValid(linkUri)) {
					Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(linkUri));
					ZenlaroClientProxy.getInstance().getActivity().startActivity(intent);
				}
			}
			pdfViewer.goToLink();
		}

	}

	@Override
	public void onTextSelected(String str) {
	}

	@Override
	public void onZoomChanged() {

	}

	// ///////////////////////////////////////////////////////////////////////////
	// Dialog Events
	// ///////////////////////////////////////////////////////////////////////////

	@Override
	public void onCancel(DialogInterface dialog) {
		// This assumes the last tempFiles entry is the download target added by getDownloadFile,
		// and that downloadTask is set. Both hold only while a download started by
		// reloadContent is running.
		tempFiles.get(tempFiles.size() - 1).delete();
		tempFiles.remove(tempFiles.size() - 1);
		this.downloadTask.cancel(true);
		// localPath is blank at this point, so a click on this link goes through onClick to
		// reloadContent and retries the download.
		addMessageViews(resources.strip("document-download-cancelled"), settings.getLinkColor(), settings.getLinkText(), true);

	}

	// ///////////////////////////////////////////////////////////////////////////
	// OnClickListener Events
	// ///////////////////////////////////////////////////////////////////////////

	@Override
	public void onClick(View v) {
		if (null != v && v.equals(linkTextView)) {
			// With native rendering or no local file, a click reloads through
			// reloadContent, for example to retry after a cancelled download.
			boolean useLocalDocument = nativeRendering || StringUtil.isBlank(this.localPath);
			// In external-viewer mode with a known local file, the link reopens the external
			// viewer instead of reloading.
			if (!useLocalDocument) {
				Log.d(TAG, "LocalPath: " + this.localPath);
				openExternally();
			} else {
				reloadContent();
			}
		}
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Resets the left/top margins that a drag may have changed, so the button returns to its
		// layout position after rotation.
		if (null != this.emailButton) {
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) emailButton
					.getLayoutParams();

			layoutParams.leftMargin = 0;
			layoutParams.topMargin = 0;
			layoutParams.rightMargin = eMarginRight;
			layoutParams.bottomMargin = eMarginBottom;

			emailButton.setLayoutParams(layoutParams);
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// The email button consumes every touch it gets; ACTION_MOVE drags it, and an ACTION_UP
		// within touchSlop of the down point counts as a tap that sends the email.
		if (v == this.emailButton) {
			int X = (int) event.getRawX();
			int Y = (int) event.getRawY();
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					lastTouchDownX = event.getRawX();
					lastTouchDownY = event.getRawY();
					RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) v.getLayoutParams();
					dragOffsetX = (X - layoutParams.leftMargin);
					dragOffsetY = (Y - layoutParams.topMargin);
					v.setPressed(true);
					break;
				case MotionEvent.ACTION_UP:
					float evX = event.getRawX();
					float evY = event.getRawY();
					v.setPressed(false);

					if (this.isTapGesture(this.lastTouchDownX, evX, this.lastTouchDownY, evY)) {
						sendEmail();
					}
					break;
				case MotionEvent.ACTION_POINTER_UP:
					break;
				case MotionEvent.ACTION_POINTER_DOWN:
					break;
				case MotionEvent.ACTION_MOVE:

					RelativeLayout.LayoutParams layoutParamsMove = (RelativeLayout.LayoutParams) v.getLayoutParams();

					layoutParamsMove.leftMargin = (X - dragOffsetX);
					layoutParamsMove.topMargin = Y - dragOffsetY;
					layoutParamsMove.rightMargin = eMarginRight;
					layoutParamsMove.bottomMargin = eMarginBottom;
					v.setLayoutParams(layoutParamsMove);
					break;
			}
		} else {
            // Any touch on another view (the thumbnail strip) restarts the 3-second auto-hide
            // timer and forwards the event to the strip.
            hideHandler.removeMessages(MSG_HIDE);
            Message msg = Message.obtain(hideHandler, MSG_HIDE);
            hideHandler.sendMessageDelayed(msg, 3000);
            return thumbView.onTouchEvent(event);
        }

		return true;
	}

	@Override
	public void reloadContent() {

		// Both sources are cleared so that resolveDocumentSource starts fresh.
		this.remoteUrl = null;
		this.localPath = null;

		if (null != pdfViewer) {
			pdfViewer.close();
		}

		if (null != thumbView) {
			thumbView.release();
		}

		Global.RemoveTmp();

		if (null != toolbarLayout && showToolbar) {
			container.removeView(toolbarLayout);
		}

		if (null != this.hideHandler) {
			this.hideHandler.removeMessages(MSG_HIDE);
		}

		if (null != this.pdfLayout) {
			this.pdfLayout.removeAllViewsInLayout();
			container.removeView(this.pdfLayout);
			this.pdfLayout = null;
		}

		// errorView is dropped entirely, while the message and link views are only detached and
		// kept for reuse.
		if (null != errorView) {
			container.removeView(errorView);
			errorView = null;
		}

		if (null != searchMessageView) {
			container.removeView(searchMessageView);
		}

		if (null != linkTextView) {
			container.removeView(linkTextView);
		}

		// Inactive settings leave the screen empty after teardown.
		if (this.settings.isActive()) {

			resolveDocumentSource();
			if (this.getDownloadURL() != null) {
				File targetFile = null;
				try {
					targetFile = getDownloadFile();
				} catch (Exception e) {
					Log.e(TAG, Log.getStackTraceString(e));
				}
				// A download file that already exists is reused without fetching; otherwise a
				// progress dialog opens with this view as its cancel listener, and the download
				// starts with this view as its listener.
				if (targetFile != null && targetFile.exists()) {
					this.onComplete();
				} else {
					this.downloadMessage = resources.strip("document-downloading");
					this.progressDialog = ProgressDialog.showProgress(this.downloadMessage + "\n ",
							resources.strip("command-cancel"), this, this.settings);
					this.downloadTask = new DownloadTask().startDownload(this);
				}
			} else {
				this.loadDocument();
			}
		}
	}

	@Override
	public void onPdfPageChanged(int pageNo) {
		Log.d(TAG, "onPDFPageChanged (PDFScreeView) pageno=" + pageNo);
		this.thumbView.goToPage(pageNo);
		updatePageInfo(pageNo);
		// The hide timer is refreshed only while the strip is visible, so scrolling pages keeps it
		// on screen.
		if (thumbView.isShown()) {
			hideHandler.removeMessages(MSG_HIDE);
			Message msg = Message.obtain(hideHandler, MSG_HIDE);
			hideHandler.sendMessageDelayed(msg, 3000);
		}
	}

	@Override
	public void onComplete() {

		if ((null != progressDialog) && progressDialog.isShowing()) {
			this.progressDialog.dismiss();
		}

		try {
			// Points localPath at the download file, so loadDocument reads the downloaded copy.
			localPath = getDownloadPath();
			this.loadDocument();

		} catch (Exception e) {
			reportDownloadError(e);
		}

		// Runs even after a failed load, keeping the cached downloads under the size limit.
		trimTempFiles();
	}

}
