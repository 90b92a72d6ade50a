/*
 * Shows a quiz screen's document as a video: it streams a URI, plays a local file, or first
 * downloads a web link into the external cache and then plays that copy. reloadContent drives each
 * attempt. It removes earlier views, lets setVideoUrl fill videoUri or webUrl from the screen
 * model, and then either starts a DownloadTask or calls playVideo directly. The download calls
 * back through getDownloadURL, getOutputFile, onProgress and onComplete. playVideo builds the
 * player views lazily through initVideoView, and onPrepared and onError then react to the media
 * player. When accessibility is enabled, the file is handed to the client proxy's openFile instead
 * of the embedded player.
 */
package app.tablescreen;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenlaro.client.android.app.demo.R;
import com.zenlaro.client.android.ui.video.FensterVideoView;
import com.zenlaro.client.android.ui.video.SimpleMediaFensterPlayerController;

import accessibility.AccessibilityHelper;
import app.core2.ZenlaroClientProxy;
import app.core2.ViewUtils;
import app.error.ProtocolException;
import app.events3.ErrorLog;
import app.bluetooth.callback.DisconnectCallback;
import app.bluetooth.callback.ReadCallback;
import app.bluetooth.callback.ShutdownCallback;
import app.form4.FormViewOptions;
import app.url.UrlUtils;
import app.quiz.model.QuizLocked;
import app.radio.BaseScreenView;
import app.radio.ProgressDialog;
import app.screen2.ScreenView;
import app.storage2.DownloadTask;
import app.storage2.FileUtils;
import app.util.StringUtil;
import app.ui.helpers.Size2;
import app.ui.helpers.ViewStyleHelper;
import app.ui.style.ViewFactory;
import app.video.VisibilityListener;
import screen.ScreenHandler;
import transfer.TransferRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;

/**
 * Acts as its own download listener, dialog cancel listener, media player listener and click
 * listener, so every callback works on the same fields below.
 */
public class VideoDocumentView extends ScreenView
        implements
        DisconnectCallback,
        ShutdownCallback,
        ReadCallback,
        DownloadTask.DownloadListener,
        DialogInterface.OnCancelListener,
        MediaPlayer.OnErrorListener,
        View.OnClickListener,
        MediaPlayer.OnPreparedListener,
        VisibilityListener {
    private final static String TAG = VideoDocumentView.class.getSimpleName();

    // input : screen data
    private final QuizLocked screenModel;
    /**
     * Filled from the player in onPrepared and on each later size change; -1 until a video has
     * been prepared.
     */
    private int videoHeight = -1;
    private int videoWidth = -1;

    /**
     * Created by initVideoView and set back to null by reloadContent, so each reload inflates
     * fresh player views.
     */
    private FensterVideoView videoView;
    /**
     * Comes from the same inflated layout as videoView and is replaced whenever initVideoView
     * rebuilds it.
     */
    private SimpleMediaFensterPlayerController mediaController;

    // temporary variables
    private Uri videoUri = null;
    /**
     * Non-null only for web links. Its presence makes reloadContent download instead of play, and
     * getDownloadURL hands it to the download task.
     */
    private URL webUrl = null;
    private RelativeLayout videoContainer;
    /**
     * The running download; it is cancelled when the screen is hidden or the progress dialog is
     * cancelled.
     */
    private AsyncTask<DownloadTask.DownloadListener, Integer, Void> downloadTask;
    private TextView errorTextView;
    /**
     * Position stored by onLoad. onPrepared seeks to it once and then resets it to -1, which means
     * no saved position.
     */
    private int savedPosition = -1;

    private ViewGroup container;
    private TextView messageView;
    private TextView linkView;
    private ProgressDialog progressDialog;
    private ProgressDialog errorDialog;
    /**
     * Localized downloading text, kept so onProgress can put each progress figure under it.
     */
    private String downloadMessage;

    /**
     * Viewport size; initVideoView takes its width, and applyState replaces it.
     */
    private Size2 viewport;

    public VideoDocumentView(View rootView, FormViewOptions screen, boolean dialog, ScreenHandler eventSink,
                             BaseScreenView baseScreenView, ErrorLog errorLog, Size2 currentSize) {

        super(rootView, screen, dialog, eventSink, baseScreenView, errorLog);

        // The screen options must be a QuizLocked; any other type fails here with a
        // ClassCastException.
        screenModel = (QuizLocked) screen;
        viewport = currentSize;
        // setupLayout ends by calling reloadContent, which resolves the URL and starts the
        // download or playback, so screenModel and viewport must be assigned before this call.
        setupLayout();
        setContentDescription("VideoScreenView");

    }

    /**
     * Stretches the video view to fill its parent. Called once the player is prepared and whenever
     * applyState reports a new viewport.
     */
    private void fillVideoLayout() {

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, // width
                LayoutParams.MATCH_PARENT // height
        );

        videoView.setLayoutParams(lp);
    }

    @Override
    public void refreshView() {
        // NOP
    }

    @Override
    public void clearState() {
        // NOP, no data
    }

    @Override
    public void applyUpdates() {
        // NOP, no data
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        // NOP, no data
    }

    @Override
    public void onScreenHidden() {
        // clean up the download cache
        try {
            // Clearing the whole external cache directory also deletes the downloaded video, so a
            // later reload downloads it again. Failures are swallowed so that hiding the screen
            // still cancels the download and stops playback.
            FileUtils.clearDirectory(getContext().getExternalCacheDir());
        } catch (Exception e) {
        }

        if (downloadTask != null) {
            downloadTask.cancel(true);
        }

        // Posted to the view's message queue, so the dialog and the player are touched on the UI
        // thread after this call returns.
        post(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (videoView != null) {
                    // Playback is stopped only while the video is playing; a paused or not yet
                    // started video is left as it is.
                    if(videoView.isPlaying()){
                        videoView.stopPlayback();
                        videoView.suspend();
                    }
                }
            }
        });
    }

    @Override
    public Object getEventData() {
        // The screen produces no answer data.
        return null;
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public boolean canNavigate(boolean currentNavigationAllowed) {
        return true;
    }

    @Override
    public boolean isInteractive() {
        // The screen only displays content, so it reports itself ready and never blocks
        // navigation.
        return false;
    }

    // Helpers

    private void showMessage(String message, String hyperlinkTarget, boolean activateLink) {
        // The message and link views are created once and reused, but each call adds them to the
        // container again. Since a view can have only one parent, they must be removed first, as
        // reloadContent does.
        if (messageView == null) {
            messageView = ViewFactory.createStandardTextView();

            // init layout
            ViewStyleHelper.applyCompactPadding(messageView);
            ViewStyleHelper.applyTextStyleDefault(messageView, screenModel.getFooterLayout());
        }
        messageView.setText(message);
        container.addView(messageView);

        // The whole link text, from index 0 to its length, is underlined so it reads as a
        // hyperlink.
        SpannableString content = new SpannableString(hyperlinkTarget);
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);

        if (linkView == null) {
            linkView = ViewFactory.createStandardTextView();

            // init layout
            ViewStyleHelper.applyCompactPadding(linkView);
            ViewStyleHelper.applyTextStyleDefault(linkView, screenModel.getLinkLayout());
        }
        linkView.setText(content);
        // Only an active link gets a click handler; clicking it reloads the document through
        // reloadContent.
        if (activateLink)
            linkView.setOnClickListener(this);

        container.addView(linkView);
    }

    private File getDownloadFile() throws Exception {
        // The name is a fixed prefix plus a name derived from the download URL, so one web link
        // always maps to the same cache file, which getOutputFile recreates for each download.
        File f = new File(getContext().getExternalCacheDir(), "tmpvideo" + UrlUtils.toFileName(getDownloadURL()));
        // If getExternalCacheDir returns null, the File is just the bare name, so this check fails
        // and the exception ends the attempt in the caller's catch.
        if (!f.getAbsolutePath().contains(getContext().getPackageName()))
            throw new Exception("Client requires external SDCARD to download external documents from the internet.");
        return f;
    }

    private File getVideoCacheFile() throws Exception {
        // Uses the same cache naming as getDownloadFile, but keyed on the last path segment of
        // videoUri; playVideo uses it only in accessibility mode.
        File f = new File(getContext().getExternalCacheDir(), "tmpvideo" + videoUri.getLastPathSegment());
        if (!f.getAbsolutePath().contains(getContext().getPackageName()))
            throw new Exception("Client requires external SDCARD to download external documents from the internet.");
        return f;
    }

    private void reportDownloadError(Exception e) {
        // Wraps the failure in a ProtocolException with code 295, the document URL and the cause's
        // message, and passes it to viewCreator.
        ProtocolException pe = new ProtocolException((short) 295, "Error on downloading file from " + screenModel.getDocumentUrl() + ": " + e.getMessage());
        viewCreator.handleException(pe);
    }

    /**
     * Sets at most one of videoUri or webUrl, depending on the document type. A blank URL, a
     * missing local file or an unknown type leaves both null, as reloadContent left them.
     * A malformed web link ends in the catch below.
     */
    private void setVideoUrl() {
        try {
            String url = screenModel.getDocumentUrl();
            if (StringUtil.isBlank(url)) {
                return;
            }
            // Streams are played straight from the parsed URI, with no download.
            if (screenModel.isVideoStream()) {
                new StringBuilder().append("WebLink-VideoStream setVideoURL: ").append(url);
                videoUri = Uri.parse(url);

            } else if (screenModel.isWebLink()) {
                // Only web links set webUrl, which sends reloadContent down the download path. A
                // malformed link makes new URL throw, and the catch below handles it.
                webUrl = new URL(url);
                new StringBuilder().append("WebLink setVideoURL: ").append(url);


            } else if (screenModel.isExternalDocument() || screenModel.isLocalDocument()) {
                new StringBuilder().append("External setVideoURL: ").append(url);
                // A missing file shows the invalid reference text and reports code 295 with the
                // extra byte 2. videoUri stays null, so playVideo then does nothing.
                if (!FileUtils.exists(url)) {
                    showError(resources.strip("document-invalid-reference") + ": " + screenModel.getDocumentUrl());
                    ProtocolException pe = new ProtocolException(
                            (short) 295,
                            "InvalidDocumentReference: File " + screenModel.getDocumentUrl() + " not exists.",
                            (byte) 2
                    );
                    viewCreator.handleException(pe);
                    return;
                }
                videoUri = Uri.parse(url);


            }

        } catch (Exception e) {
            showError(resources.strip("document-invalid-reference") + ": " + screenModel.getDocumentUrl());
            ProtocolException pe = new ProtocolException(
                    (short) 295,
                    "InvalidDocumentReference: " + e.getMessage(),
                    (byte) 2
            );
            viewCreator.handleException(pe);
        }
    }

    /**
     * Builds the player only while videoView is null. Any exception is only logged, so the views
     * may be left partly wired or unset.
     */
    private void initVideoView() {

        if (videoView == null) {
            try {

                LayoutInflater layout = ZenlaroClientProxy.getInstance().getLayoutInflater();
                // Inflated without a parent. The video view and the controller stay children of
                // this root until playVideo moves them into its own container.
                RelativeLayout videoControllerRelativeLayout = (RelativeLayout) layout.
                        inflate(R.layout.video_view_main, null);

                videoView =
                        (FensterVideoView) videoControllerRelativeLayout.findViewById(R.id.play_video_texture);
                mediaController = (SimpleMediaFensterPlayerController) videoControllerRelativeLayout.
                        findViewById(R.id.play_video_controller);
                mediaController.setCustomizationColors(screenModel.getCustomizationColors());

                LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT, // width
                        LayoutParams.WRAP_CONTENT // height
                );
                videoView.setLayoutParams(lParams);


                // The view has not been measured yet at this point, so these sizes are normally 0.
                // The click listener and onConfigurationChanged later resize the controller to the
                // measured video size.
                int mediaHeight = videoView.getMeasuredHeight();
                int mediaWidth = videoView.getMeasuredWidth();

                mediaController.setLayoutParams(
                        new RelativeLayout.LayoutParams(mediaWidth, mediaHeight)
                );
                // The video view forwards play-state changes to the controller and reports prepare
                // and error events back to onPrepared and onError.
                mediaController.setVisibilityListener(this);
                videoView.setMediaController(mediaController);
                videoView.setOnPlayStateListener(mediaController);
                videoView.setOnPreparedListener(this);
                videoView.setOnErrorListener(this);

                // The viewport width is given to the view once, at creation; later size changes go
                // through applyState instead.
                videoView.setViewWidth(viewport.getWidth());

                videoView.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {

                        // On key down, the arrow, tab and space keys are consumed, so no other
                        // handler such as focus navigation sees them. Enter sends a null result
                        // with the screen's gap value to the event sink and returns false, so the
                        // key is still handled further. Key-up events and all other keys pass
                        // through.
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            switch (keyCode) {
                                case KeyEvent.KEYCODE_DPAD_UP:
                                case KeyEvent.KEYCODE_DPAD_DOWN:
                                case KeyEvent.KEYCODE_DPAD_LEFT:
                                case KeyEvent.KEYCODE_DPAD_RIGHT:
                                case KeyEvent.KEYCODE_TAB:
                                case KeyEvent.KEYCODE_SPACE:
                                    return true;

                                case KeyEvent.KEYCODE_ENTER:
                                  eventSink.onResult(null, screenModel.getGap());
                                    return false;

                            }

                        }


                        return false;
                    }
                });

                videoView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View clickedView) {
                        // Controls are shown only once the controller has a player object, and
                        // each time they are sized to the video view's current measured size.
                        if (mediaController.getFensterPlayerObject() != null) {
                            mediaController.resetControls();
                            mediaController.setLayoutParams(new RelativeLayout.LayoutParams(videoView.getMeasuredWidth(), videoView.getMeasuredHeight()));
                            mediaController.showControls();
                        }
                    }
                });
            } catch (Exception e) {
                Log.e(TAG, "xception in _initVideo " + e.toString());
            }
        }


    }

    /**
     * In a dialog, this view fills its parent and gets a header button; otherwise the root view is
     * stretched and a normal header is built. The trailer label is added before reloadContent, so
     * messages and the video appear below it.
     */
    private void setupLayout() {

        setOrientation(LinearLayout.VERTICAL);

        container = VideoDocumentView.this;

        if (isDialog) {
            setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            addHeaderButton(screenModel, container);
        } else {

            rootView.setLayoutParams(
                    new RelativeLayout.LayoutParams(
                            LayoutParams.MATCH_PARENT,
                            LayoutParams.MATCH_PARENT
                    )
            );
            setupHeader(screenModel);
        }

        addTextLabel(screenModel.getTrailer(), container);


        reloadContent();
    }

    private void playVideo() {
        boolean downloadFailed = false;

        // A web link reaches this point only from onComplete, after its download. An existing but
        // empty file counts as a failed download: it shows a link that reloads the document and
        // blocks playback below.
        URL uri = getDownloadURL();
        if (uri != null)
            try {
                File f = getDownloadFile();
                // getOutputFile creates the file before any bytes are written, so a length of 0
                // means nothing arrived.
                if (f != null && f.exists() && f.length() == 0) {
                    downloadFailed = true;
                    showMessage(resources.strip("document-download-failed"), screenModel.getDocumentUrl(), true);
                    throw new Exception("Error accessing temporary file: " + f.getAbsolutePath());
                }

                // In accessibility mode the downloaded file is opened outside this screen, and the
                // method stops here.
                if (AccessibilityHelper.isAccessibilityEnabled()) {
                    ZenlaroClientProxy.getInstance().openFile(f);
                    return;
                }
            } catch (Exception e) {
                reportDownloadError(e);
            }

        // Plays only when a URI is set and the download did not fail; for a web link, onComplete
        // has already pointed videoUri at the cache file.
        if (videoUri != null && !StringUtil.isBlank(videoUri.toString()) && !downloadFailed) {
            // In accessibility mode the cache file named after the URI is opened only if it exists
            // and is not empty. Either way nothing is shown in this screen.
            if (AccessibilityHelper.isAccessibilityEnabled()) {
                try {
                    File f = getVideoCacheFile();
                    if (f != null && f.exists() && f.length() > 0) {
                        ZenlaroClientProxy.getInstance().openFile(f);
                    }
                } catch (Exception e) {
                    // ignored
                }

                return;
            }

            // reloadContent sets videoView to null, so the player views are rebuilt for each
            // attempt.
            if (videoView == null) {
                initVideoView();
            }
            try {
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                        LayoutParams.WRAP_CONTENT, // width
                        LayoutParams.WRAP_CONTENT // height
                );
                videoView.setLayoutParams(lp);

                videoContainer = new RelativeLayout(getContext());
                RelativeLayout.LayoutParams videoContainerLP = new RelativeLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT, // width
                        LayoutParams.MATCH_PARENT // height
                );
                videoContainer.setLayoutParams(videoContainerLP);
                videoContainer.setGravity(Gravity.CENTER);
                ((ViewGroup) videoView.getParent()).removeView(videoView);
                ((ViewGroup) mediaController.getParent()).removeView(mediaController);
                videoContainer.addView(videoView);
                videoContainer.addView(mediaController);
                container.addView(videoContainer);
                // Keeps the display awake while the video view is shown.
                videoView.setKeepScreenOn(true);

                new StringBuilder().append("setVideoPath: ").append(videoUri.getPath());
                // The source starts at position 0; a position saved by onLoad is applied later in
                // onPrepared.
                videoView.setVideo(videoUri, 0);

                videoView.requestFocus();
                videoView.start();


            } catch (Exception exc) {
                new StringBuilder().append(" Exception in _setAndStartVideoView  ").append(exc.toString());

            }

        }

    }

    /**
     * Reuses one text view. Like showMessage, it relies on reloadContent removing that view from
     * the container before it is added again.
     */
    private void showError(String message) {

        if (errorTextView == null) {
            errorTextView = ViewFactory.createStandardTextView();

            // init layout
            ViewStyleHelper.applyCompactPadding(errorTextView);
            ViewStyleHelper.applyTextStyleDefault(errorTextView, screenModel.getFooterLayout());
        }
        errorTextView.setText(message);
        container.addView(errorTextView);
    }

    @Override
    public void onProgress(int progress) {

        // Progress updates are dropped once the dialog is gone or was never shown.
        if (progressDialog != null && progressDialog.isShowing()) {
            String progressMessage;
            if (progress >= 0)
                progressMessage = progress + " %";
            else {
                // A negative value carries a byte count. For example, -2048000 gives 2048000 /
                // 1024 = 2000, then 2000 / 100 = 20, shown as "20 kB".
                progressMessage = (-progress / 1024 / 100) + " kB";
            }

            progressDialog.updateMessage(downloadMessage + "\n" + progressMessage, null);

        }
    }

    @Override
    public void onLoad() {

        if (videoView != null) {
            // Remembers the playback position so that the next onPrepared can seek back to it.
            savedPosition = videoView.getCurrentPosition();

            new StringBuilder().append("onPause() VideoView is playing:").append(videoView.isPlaying());
            new StringBuilder().append("onPause() VideoPosition:").append(savedPosition);
        }
    }

    @Override
    public URL getDownloadURL() {
        // The download task reads its source here; the value is null for every document type
        // except a web link.
        return webUrl;
    }

    @Override
    public FileOutputStream getOutputFile() {
        try {

            // Any earlier download is deleted so each run writes into a new empty file. On failure
            // the error is reported and the download task gets null.
            File f = getDownloadFile();
            if (f != null && f.exists()) {
                f.delete();
            }
            f.createNewFile();

            return new FileOutputStream(f);
        } catch (Exception e) {
            reportDownloadError(e);
            return null;
        }

    }

    @Override
    public TransferRequest getProxySettings() {
        // The download uses the proxy settings from the screen model.
        return screenModel.getProxySettings();
    }

    @Override
    public void applyState(Size2 newViewport) {
        viewport = newViewport;

        // if the video view is not created yet,
        // it does not matter, the new size will be applied
        // in "init"
        if (videoView != null) {
            fillVideoLayout();
            invalidate();
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Runs when the progress dialog is cancelled: it stops the download and offers the display
        // URL as a link that reloads the document.
        downloadTask.cancel(true);
        showMessage(resources.strip("document-download-cancelled"), screenModel.getDisplayUrl(), true);
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        // In this class the click listener is set only on linkView, so a click here means a retry.
        if (v.equals(linkView)) {
            reloadContent();
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (videoView != null) {
            // After a configuration change, the controller is resized once the next layout pass
            // has measured the video view. The listener removes itself, so it runs only once for
            // each change.
            ViewTreeObserver vto = videoView.getViewTreeObserver();

            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    ViewUtils.removeOnGlobalLayoutListener(videoView.getViewTreeObserver(), this);
                    mediaController.setLayoutParams(new RelativeLayout.LayoutParams(videoView.getMeasuredWidth(), videoView.getMeasuredHeight()));
                }
            });
        }
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        new StringBuilder().append("Error during setup/playback: ").append(what).append("/").append(extra);

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        if (errorDialog != null && errorDialog.isShowing()) {
            errorDialog.dismiss();
        }
        if (videoView.isPlaying()) {
            videoView.stopPlayback();
            videoView.suspend();
        }
        player.reset();
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                0,
                0
        );

        videoView.setLayoutParams(lp);
        videoView.invalidate();
        showError(resources.strip("video-error-playing"));
        // Returning true tells MediaPlayer the error was handled, so it does not go on to call a
        // completion listener.
        return true;
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        // Records the video size and stretches the view; each later size report updates the size
        // and dismisses progressDialog if one exists.
        videoWidth = player.getVideoWidth();
        videoHeight = player.getVideoHeight();
        fillVideoLayout();
        player.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {

            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                new StringBuilder().append("onVideoSizeChanged: width=").append(width).append(" height=").append(height);

                videoWidth = width;
                videoHeight = height;
                new StringBuilder().append("VideoSizeChanged: ").append(width).append("/").append(height);
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }

            }

        });

        // Playback starts only if the player is not already running. A position saved by onLoad is
        // applied once and then cleared.
        if (!player.isPlaying()) {
            player.start();
            if (savedPosition != -1) {
                player.seekTo(savedPosition);
                savedPosition = -1;
            }
        }

        if (errorDialog != null && errorDialog.isShowing()) {
            errorDialog.dismiss();
        }
    }

    @Override
    public void reloadContent() {
        // Per-attempt state is reset first, so a failed lookup in setVideoUrl cannot fall back to
        // a previous URL or position.
        videoUri = null;
        webUrl = null;
        savedPosition = -1;

        // Old player views are detached and videoView is set to null so that playVideo builds new
        // ones. The video is collapsed to 0 by 0 only if it was still playing.
        if (videoContainer != null) {
            if (videoView != null) {
                if (videoView.isPlaying()) {
                    videoView.stopPlayback();
                    videoView.suspend();

                    RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(
                            0,
                            0
                    );

                    videoView.setLayoutParams(lp1);
                    videoView.invalidate();
                }
                videoContainer.removeView(videoView);
                videoView = null;
                container.removeView(videoContainer);
            }
        }

        // Message views from the previous attempt are removed so that showMessage and showError
        // can add them again.
        if (messageView != null) {
            container.removeView(messageView);
        }

        if (errorTextView != null) {
            container.removeView(errorTextView);
        }

        if (linkView != null) {
            container.removeView(linkView);
        }

        // Nothing loads when the screen has no document. A web link opens a cancellable progress
        // dialog and starts the download with this view as listener; every other type plays at
        // once.
        if (screenModel.hasDocument()) {
            setVideoUrl();

            URL uri = getDownloadURL();
            if (uri != null) {
                downloadMessage = resources.strip("document-downloading");
                progressDialog = ProgressDialog.showProgress(downloadMessage + "\n ",
                        resources.strip("command-cancel"), this, screenModel);
                downloadTask = new DownloadTask().startDownload(this);
            } else {
                playVideo();
            }
        }
    }

    @Override
    public void beginUpdates() {
        // NOP
    }

    @Override
    public void onComplete() {

        // hide progress dialog
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        // load file
        try {
            // The download finished: the cache path becomes videoUri. webUrl is still set, so
            // playVideo first checks the file for zero length.
            videoUri = Uri.parse(getDownloadFile().getAbsolutePath());
            playVideo();
        } catch (Exception e) {
            reportDownloadError(e);
        }
    }

}
