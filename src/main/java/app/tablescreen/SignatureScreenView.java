/*
 * Lets the user draw a signature or shows a stored one, and reports it as answer records.
 * reloadContent reads the stored signature bytes from the model, and refreshContent decodes them:
 * on success it shows them in an ImageView, otherwise it builds a new SignatureView pad from the
 * model's settings. getEventData turns the pad, the stored image or the empty state into a Vector
 * of AnswerRecords, an optional coverage record followed by a signature record. applyState reuses
 * that last record to carry the current signature into the rebuilt view. The action button, a
 * secondary button in dialog mode or the footer bar otherwise, has this view as its listener and
 * is shown only for editable items.
 */
package app.tablescreen;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zenlaro.client.android.app.demo.R;

import java.util.Vector;

import app.screen2.ScreenView;
import app.bluetooth.callback.DisconnectCallback;
import app.bluetooth.callback.ShutdownCallback;
import app.bluetooth.callback.ReadCallback;
import app.signature.OnStrokeListener;
import app.signature.SignatureView;
import app.bitmap2.DecodeResult;
import app.bitmap2.BitmapUtils;
import app.util.DataUtils;
import app.ui.helpers.Size2;
import app.ui.helpers.KeyboardHelper;
import app.ui.helpers.ViewStyleHelper;
import app.radio.BaseScreenView;
import app.form4.AnswerRecord;
import app.form4.FormViewOptions;
import app.quiz.model.QuizItemInfo;
import app.events3.ErrorLog;
import app.core2.ZenlaroClientProxy;
import app.reply.PreparedReply;
import screen.ScreenHandler;
import app.ui.action.SignatureCallback;
import app.ui.action.ScreenContentView;
import app.ui.complex.ScreenLayoutView;
import app.files.FileNameUtils;

@SuppressWarnings("ConstantConditions")
public class SignatureScreenView extends ScreenView implements DisconnectCallback, ShutdownCallback, ReadCallback, SignatureCallback, OnStrokeListener {

    private static final String TAG = SignatureScreenView.class.getSimpleName();

    /**
     * Same object as the options passed to the superclass, cast once; options that are not a
     * QuizItemInfo make the constructor throw ClassCastException.
     */
    private final QuizItemInfo model;
    private Size2 dataModel;

    /**
     * Last coverage record, kept so that while only the stored image is shown the same coverage
     * value is reported again; cleared when a new pad is built or the state is cleared.
     */
    private AnswerRecord lastEventData;

    private ViewGroup container;
    private ImageView signatureImage;
    private app.signature.SignatureView signaturePad;
    private Handler updateHandler;

    /**
     * Its widthPixels is the decode target; replaced with the app-wide display metrics in
     * initViews before the first decode.
     */
    private DisplayMetrics displayMetrics = new DisplayMetrics();
    /**
     * Decoded form of signatureBytes; null when the bytes are empty or did not decode, and
     * recycled whenever content is refreshed or the screen is hidden.
     */
    private Bitmap signatureBitmap = null;
    /**
     * Encoded signature reported back by getEventData while the image is shown; set from the model
     * by reloadContent and from the last answer by applyState.
     */
    private byte[] signatureBytes = null;
    /**
     * Name reported with the stored bytes; null means the model's file name is used.
     */
    private String signatureFileName = null;
    private String[] labels;
    private ScreenContentView contentView;
    private ScreenLayoutView drawingView;

    public SignatureScreenView(View parent, FormViewOptions model, boolean isDialog, ScreenHandler screen, BaseScreenView callback, ErrorLog eventLog, Size2 dataModel) {
        super(parent, model, isDialog, screen, callback, eventLog);
        this.model = (QuizItemInfo) model;
        this.dataModel = dataModel;
        initUpdateHandler();
        initViews();
        this.setContentDescription("CaptureSignatureScreenView");
    }

    /**
     * Status 0 means success; any other status, or empty bytes, leaves the bitmap null, which
     * makes refreshContent build a drawing pad instead of an image.
     */
    private void loadSignatureBitmap() {
        if (!DataUtils.isEmptyBytes(this.signatureBytes)) {
            DecodeResult res = BitmapUtils.decodeWithTargetMode(this.signatureBytes, 0, this.displayMetrics.widthPixels);
            signatureBitmap = (res.getStatus() != 0) ? null : res.getBitmap();
        } else {
            signatureBitmap = null;
        }
    }

    /**
     * One label per model item, index for index, passed to the SignatureView; zero items gives an
     * empty array.
     */
    private void loadLabels() {
        int numItems = model.getItemCount();
        labels = new String[numItems];

        for (int i = 0; i < numItems; i++) {
            labels[i] = model.getLabel(i);
        }
    }

    private void initViews() {
        Bitmap bmpEnabled = (Bitmap) fieldConfig.getImage(false);
        Bitmap bmpDisabled = (Bitmap) fieldConfig.getImage(true);

        if (isDialog) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1);
            setLayoutParams(params);
            setOrientation(VERTICAL);

            addHeaderButton(model, this);
            // In dialog mode the secondary button is the action surface, placed under the fields
            // layout.
            drawingView = createSecondaryButton(bmpEnabled, bmpDisabled, this);
            contentView = drawingView;
            LinearLayout linearLayout = new LinearLayout(getContext());
            LinearLayout.LayoutParams layoutParamsPD = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            linearLayout.setLayoutParams(layoutParamsPD);
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);

            // inner linear layout to hold text label and signature
            LinearLayout llFields = new LinearLayout(this.getContext());
            llFields.setOrientation(LinearLayout.VERTICAL);

            // Height 0 with weight 1 lets the fields area take the height the button leaves.
            LinearLayout.LayoutParams layoutParamsFields = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f);
            llFields.setLayoutParams(layoutParamsFields);
            container = llFields;

            linearLayout.addView(container);
            linearLayout.addView(drawingView);
            addView(linearLayout);
        } else {
            setupHeader(model);
            setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1));
            setOrientation(VERTICAL);
            // Outside dialog mode the footer bar carries the action button, with its icons and
            // listener set here.
            this.contentView = findFooterBar();
            contentView.setActionButtonIcons(bmpEnabled, bmpDisabled);
            contentView.setActionButtonListener(this);
            container = this;
        }
        // The button is hidden when the item is not editable.
        contentView.setActionButtonVisible(model.isEditable(), null);

        // This is loaded before reloadContent because the first decode uses its width.
        displayMetrics = ZenlaroClientProxy.getInstance().getDisplayMetrics();

        addTextLabel(model.getTitle(), container);
        reloadContent();
    }

    /**
     * Adds the image or pad without removing earlier ones, so callers run clearContent first, or
     * remove the image themselves as clearState does.
     */
    private void refreshContent() {
        if (signatureBitmap != null) {
            // The previous bitmap is recycled before decoding again so its memory is freed at
            // once; signatureImage gets the new bitmap further down.
            signatureBitmap.recycle();
            signatureBitmap = null;
        }

        contentView.setActionButtonVisible(model.isEditable(), null);
        if (isDialog) {
            ((ScreenLayoutView) contentView).setVisibility(model.isEditable() ? VISIBLE : GONE);
        }


        loadSignatureBitmap();

        // a stored signature that could be decoded is shown as an image instead of the signature pad
        if (signatureBitmap != null) {
            if (signatureImage == null) {
                signatureImage = new ImageView(this.getContext());
            }
            signatureImage.setImageBitmap(signatureBitmap);
            container.addView(signatureImage);
            ViewStyleHelper.applyMarginsToViews(model.getState(), signatureImage);

        } else {
            // A new pad starts without an earlier coverage value.
            lastEventData = null;
            displayMetrics = ZenlaroClientProxy.getInstance().getDisplayMetrics();

            // initialize signature elements
            loadLabels();

            signaturePad = new SignatureView(getContext(),
                    model.getSignatureType(), labels, displayMetrics,
                    actionConfig, this,
                    model.getStrokeWidth(),
                    model.getPadHint(),
                    model.getPadColor(),
                    model.getStrokeColor());
            // For a non-editable item the pad is shown but disabled.
            signaturePad.setEnabled(model.isEditable());

            LinearLayout.LayoutParams viewParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            ViewStyleHelper.applyDefaultMargins(viewParams);
            signaturePad.setLayoutParams(viewParams);

            signaturePad.setBackgroundResource(R.drawable.signature_view_drawing_area_border);

            container.addView(signaturePad);
            ViewStyleHelper.applyMarginsToViews(model.getState(), signaturePad);
        }
    }

    /**
     * Detaches both views and frees the pad's pages; the image only drops its bitmap reference,
     * which refreshContent or the update handler recycles.
     */
    private void clearContent() {
        if (signaturePad != null) {
            container.removeView(signaturePad);
            signaturePad.recyclePages();
            signaturePad = null;
        }
        if (signatureImage != null) {
            container.removeView(signatureImage);
            signatureImage.setImageBitmap(null);
            signatureImage = null;
        }
    }

    /* override layout life-cycle */

    @Override public void refreshView() { }

    /* override ScreenView */

    @Override
    public void onScreenHidden() {
        // Teardown is posted to the handler instead of run directly; the handler does not check
        // what, so an empty Message is enough.
        Message msg = new Message();
        updateHandler.sendMessage(msg);
    }

    private void initUpdateHandler() {
        updateHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                // Removes all children and frees the bitmap and the pad's pages; the signaturePad
                // field itself keeps its value.
                removeAllViewsInLayout();
                if (signatureBitmap != null) {
                    signatureBitmap.recycle();
                    signatureBitmap = null;
                }
                if (signaturePad != null) {
                    signaturePad.recyclePages();
                }
                super.handleMessage(msg);
            }
        };
    }

    /**
     * @return the state of the question View
     */
    @Override
    public Object getEventData() {
        // Three cases: a pad with strokes gives coverage, when the model reports it, and a new
        // PNG; a shown image gives the saved coverage record and the stored bytes; otherwise
        // coverage "0" and a signature record with null name and data. The signature record is
        // always last, which applyState relies on.
        Vector<AnswerRecord> movelets = new Vector<>();

        if (signaturePad != null && !signaturePad.isSignatureEmpty()) {
            if (model.reportsCoverage()) {
                // Coverage is the pad's drawing-area ratio cast to int, or 0 when the pixel count
                // is below the model's minimum: 1200 pixels with a minimum of 500 and a ratio of
                // 37.8 gives 37, while 400 pixels gives 0.
                int signedPercentage = (int) signaturePad.getSignaturePixelCount() >= model.getMinPixelCount() ?
                        (int) (signaturePad.getSignatureDrawingAreaRatio()) : 0;
                lastEventData = new AnswerRecord(model.getCoverageKey(), model.getCoverageEntryKey(), String.valueOf(signedPercentage));
                movelets.add(lastEventData);
            }
            movelets.add(new AnswerRecord(model.getSignatureKey(), model.getSignatureEntryKey(), FileNameUtils.newFileName(), signaturePad.getSignatureImageAsPNG()));
        } else {
            if (signatureBitmap != null) {
                if (lastEventData != null) {
                    movelets.add(lastEventData);
                }
                String fileName = signatureFileName != null ? signatureFileName : model.getFileName();
                AnswerRecord signatureData = new AnswerRecord(model.getSignatureKey(), model.getSignatureEntryKey(), fileName, signatureBytes);
                movelets.add(signatureData);
            } else {
                if (model.reportsCoverage()) {
                    lastEventData = new AnswerRecord(model.getCoverageKey(), model.getCoverageEntryKey(), "0");
                    movelets.add(lastEventData);
                }
                AnswerRecord signatureData = new AnswerRecord(model.getSignatureKey(), model.getSignatureEntryKey(), null, null);
                movelets.add(signatureData);
            }
        }

        return movelets;
    }

    /**
     * clears signatureView
     */
    @Override
    public void clearState() {
        // With a pad only its strokes are cleared; with an image the image is removed, the bytes
        // dropped and refreshContent builds an empty pad.
        if (signaturePad != null) {
            signaturePad.clear();
        } else {
            container.removeView(signatureImage);
            signatureBytes = null;
            refreshContent();
        }
        lastEventData = null;
    }

    @Override
    public boolean canNavigate(boolean goForward) {
        return true;
    }

    @Override
    public boolean isInteractive() {
        return false;
    }

    @Override
    public boolean isReady() {
        return true;
    }

    /**
     * Keeps the current signature and rebuilds the view with the given data holder.
     *
     * @param payload the new data holder
     */
    @Override
    public void applyState(Size2 payload) {
        // Takes the signature record, the last element from getEventData; its payload, a new PNG,
        // the stored bytes or null, becomes the bytes redrawn below.
        PreparedReply last = (PreparedReply) ((Vector<?>) getEventData()).lastElement();
        AnswerRecord answerSynevelData = (AnswerRecord) last;
        this.dataModel = payload;

        signatureBytes = answerSynevelData.getPayload();
        if (signaturePad != null && !signaturePad.isSignatureEmpty()) {
            // Only a freshly drawn signature gets a new file name; stored bytes keep their earlier
            // name.
            signatureFileName = FileNameUtils.newFileName();
        }
        clearContent();
        refreshContent();
    }

    @Override
    public void onDrawingStarted() {
        // Hides the keyboard and calls notifyDone as soon as drawing starts.
        KeyboardHelper.hideKeyboard(this);
        notifyDone();
    }

    @Override
    public void reloadContent() {
        // Starts again from the model's stored signature and drops any name set by applyState.
        clearContent();
        signatureBytes = model.getSignatureData();
        signatureFileName = null;
        refreshContent();

    }

    @Override
    public void applyUpdates() { }

    @Override
    public void beginUpdates() { }
}
