/*
 * Builds a screen that shows a barcode picture, a title and a text field, and runs a camera
 * barcode scan. The scan goes through the local BarcodeScanner, or through the client proxy when
 * accessibility is enabled. The constructor builds the views in initViews, which either fills them
 * via reloadContent or asks for the camera permission. allPermissionsGranted then starts the scan,
 * and results come back through onResult and onResultWithImage as AnswerRecords for the event
 * sink. imageData is shared by the stored picture, scan results and getEventData, and
 * onScreenHidden tears down whichever scan path was used.
 */
package app.tablescreen;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zenlaro.client.android.app.demo.R;
import com.zenlaro.client.android.scanning.BarcodeScanner;
import com.zenlaro.client.android.scanning.ScanCallback;
import com.zenlaro.client.android.scanning.ScanException;

import accessibility.AccessibilityHelper;
import app.bitmap2.BitmapCodec;
import app.bitmap2.BitmapUtils;
import app.bitmap2.DecodeResult;
import app.bluetooth.callback.DisconnectCallback;
import app.bluetooth.callback.ReadCallback;
import app.bluetooth.callback.ShutdownCallback;
import app.core2.ZenlaroClientProxy;
import app.core2.ViewUtils;
import app.error.ProtocolException;
import app.events3.ErrorLog;
import app.form4.AnswerRecord;
import app.form4.FormViewOptions;
import app.quiz.model.QuizOption;
import app.radio.BaseScreenView;
import screen.ScreenHandler;
import app.screen2.ScreenView;
import app.ui.helpers.DisplayUtils;
import app.ui.helpers.KeyboardHelper;
import app.ui.helpers.Size2;
import app.ui.helpers.ViewStyleHelper;
import app.ui.complex.ScreenLayoutView;
import app.ui.action.ScreenContentView;
import app.ui.action.SignatureCallback;
import app.ui.style.ViewFactory;
import app.util.DataUtils;
import app.util.StringUtil;
import permission.PermissionCallback;
import permission.PermissionRequester;

/**
 * Registers itself as the listener for the action button and as the callback for scan and
 * permission results, so those events land in the methods below.
 */
public class BarcodeScreenView extends ScreenView implements  DisconnectCallback, ShutdownCallback, ReadCallback, SignatureCallback, ScanCallback, PermissionCallback {
    private LinearLayout imageLayout;
    private final String logTag = this.getClass().getSimpleName();
    /**
     * Bytes of the picture sent with answers. initViews and reloadContent set them from the
     * options' bitmap data, and onResultWithImage replaces them with a JPEG encoding of the
     * scanned image, or null.
     */
    private byte[] imageData = null;
    private Bitmap barcodeBitmap;
    private LinearLayout contentLayout;
    private TextView inputField;
    private TextView titleView;
    private ScreenContentView actionBar;
    private ViewGroup container;
    private ImageView barcodeImage;
    private Drawable placeholderDrawable;
    /**
     * The options cast to QuizOption; the constructor throws ClassCastException for any other
     * options type.
     */
    private final QuizOption settings;
    /**
     * Obtained from the settings in the constructor; stopped in onScreenHidden and released on a
     * configuration change.
     */
    private BarcodeScanner scanner;
    /**
     * Localized label for the action button, passed on each setActionButtonVisible call.
     */
    private String scanLabel;

    public BarcodeScreenView(View view, FormViewOptions options, boolean isDialog, ScreenHandler handler, BaseScreenView baseScreen, ErrorLog errorLog, Size2 theme) {
        super(view, options, isDialog, handler, baseScreen, errorLog);
        this.settings = (QuizOption) options;
        this.scanner = BarcodeScanner.getInstance(this.settings);
        this.scanLabel = ZenlaroClientProxy.getInstance().getLocalizer().strip("scan-barcode");
        // initViews reads settings, scanner and scanLabel, so it must run after they are set.
        this.initViews();
        this.setContentDescription("CaptureBarcodeScreenView");
    }

    /**
     * Builds a fresh input view, stores it in inputField and returns it: an editable field when
     * the settings allow editing, otherwise a padded plain TextView. reloadContent calls this
     * again, so each call yields a new view with new listeners.
     */
    private TextView createInputField() {
        if (settings.isEditable()) {
            inputField = ViewFactory.createStandardEditText(this.getContext(), actionConfig, true);
            inputField.setClickable(true);
            inputField.setFocusable(true);
            inputField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            inputField.setSingleLine();
            ViewStyleHelper.setImeAction((EditText)inputField, EditorInfo.IME_ACTION_DONE);
            inputField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                    // Done drops focus and closes the keyboard; losing focus fires the focus
                    // listener below, which sends the text. Other actions go to the keyboard
                    // helper to move focus.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        inputField.clearFocus();
                        KeyboardHelper.hideKeyboard(view);
                        return true;
                    } else {
                        return KeyboardHelper.moveFocusToEditText(view, actionId);
                    }
                }
            });
            inputField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    // Each focus loss sends the current text as an action event of the settings'
                    // event kind, even when the text did not change.
                    if (!hasFocus) {
                        AnswerRecord record = new AnswerRecord(settings.getKey(), settings.getClientKey(), inputField.getText().toString());
                        eventSink.onAction(createEvent(settings.getEventKind(), record));
                    }

                }
            });
        } else {
            inputField = ViewFactory.createStandardTextView();
            ViewStyleHelper.applyDefaultPadding(inputField);
        }

        return inputField;
    }

    /**
     * Builds the layout once. A dialog uses this view as the container and a secondary button as
     * the action bar; a full screen uses a scroll view's content area and the footer bar. The
     * content column then holds the title, the image row, a focus holder and the input field, in
     * that order.
     */
    private void initViews() {
        Bitmap actionIcon = (Bitmap) this.fieldConfig.getDefaultIcon(false);
        Bitmap actionIconPressed = (Bitmap) this.fieldConfig.getDefaultIcon(true);
        if (this.isDialog) {
            container = this;
            addHeaderButton(settings, this);
            actionBar = createSecondaryButton(actionIcon, actionIconPressed, this);
        } else {
            setupHeader(settings);
            ScrollView scrollView = ViewFactory.createSimpleScreenScrollView(settings);
            this.addView(scrollView);
            container = (ViewGroup)scrollView.findViewById(R.id.SynevelScreenContent);
            actionBar = this.findFooterBar();
            actionBar.setActionButtonIcons(actionIcon, actionIconPressed);
            actionBar.setActionButtonListener(this);
        }

        actionBar.setActionButtonVisible(settings.isActionVisible(), scanLabel);
        addTextLabel(settings.getHeaderText(), container);
        titleView = ViewFactory.createStandardTextView();
        ViewStyleHelper.applyDefaultPadding(titleView);
        inputField = this.createInputField();
        barcodeImage = new ImageView(this.getContext());
        int drawableId;
        // Barcode type 23 picks barcodedatamatrix, 24 picks barcodeqrcode, and any other value
        // barcode1d as the placeholder picture.
        switch(this.settings.getBarcodeType()) {
            case 23:
                drawableId = R.drawable.barcodedatamatrix;
                break;
            case 24:
                drawableId = R.drawable.barcodeqrcode;
                break;
            default:
                drawableId = R.drawable.barcode1d;
        }

        placeholderDrawable = ViewUtils.loadDrawable(this.getContext(), drawableId);
        int width = this.placeholderDrawable.getIntrinsicWidth();
        int height = this.placeholderDrawable.getIntrinsicHeight();
        // Placeholders wider than 125 dp are scaled down to that width with the aspect ratio kept;
        // narrower ones are used at their decoded size.
        int targetWidth = (int) DisplayUtils.dpToPx(125.0F);
        Resources resources = this.getResources();
        Bitmap decoded = BitmapFactory.decodeResource(resources, drawableId);
        if (targetWidth < width) {
            // The product is computed in float before the int cast. For example, a 400 by 200
            // picture with a 250-pixel target gives (int)(200f * 250 / 400) = 125.
            int scaledHeight = (int)((float)height * targetWidth / width);
            Bitmap scaled = Bitmap.createScaledBitmap(decoded, targetWidth, scaledHeight, true);
            this.placeholderDrawable = new BitmapDrawable(this.getResources(), scaled);
        } else {
            this.placeholderDrawable = new BitmapDrawable(this.getResources(), decoded);
        }

        // The assignment runs before the test, so imageData holds the options' bytes even when
        // they are empty.
        if (!DataUtils.isEmptyBytes(this.imageData = this.settings.getBitmapData())) {
            DecodeResult result = BitmapUtils.decodeWithConfig(imageData, 0);
            // Only status 0 puts the decoded bitmap on screen; any other status leaves the image
            // view empty.
            if (result.getStatus() == 0) {
                barcodeBitmap = result.getBitmap();
                barcodeImage.setImageBitmap(barcodeBitmap);
            }
        } else if (StringUtil.isBlank(this.settings.getInputText())) {
            this.showBarcodeImage();
        }

        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        imageParams.gravity = Gravity.CENTER_VERTICAL;
        barcodeImage.setLayoutParams(imageParams);
        imageLayout = new LinearLayout(this.getContext());
        LinearLayout.LayoutParams imageLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        imageLayoutParams.topMargin = (int)DisplayUtils.dpToPx(5.0F);
        imageLayout.setLayoutParams(imageLayoutParams);
        imageLayout.setGravity(Gravity.CENTER);
        imageLayout.addView(barcodeImage);
        imageLayout.setContentDescription("_barcodeImageLayout");
        contentLayout = new LinearLayout(this.getContext());
        LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        contentParams.gravity = Gravity.CENTER;
        contentLayout.setLayoutParams(contentParams);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setGravity(Gravity.CENTER);
        container.addView(contentLayout);
        contentLayout.addView(titleView);
        contentLayout.addView(imageLayout);
        // A zero-size focusable view placed before the input field, giving focus a target in the
        // column other than the field.
        View focusHolder = new View(this.getContext());
        focusHolder.setLayoutParams(new ViewGroup.LayoutParams(0, 0));
        focusHolder.setFocusable(true);
        contentLayout.addView(focusHolder);
        contentLayout.addView(inputField);
        // The options' margins and padding go onto the column only when the action button is
        // shown.
        if (this.settings.isActionVisible()) {
            ViewStyleHelper.applyMarginsToViews(settings.getMargins(), contentLayout);
            ViewStyleHelper.applyPaddingToViews(settings.getPadding(), contentLayout);
        }

        LinearLayout.LayoutParams inputParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        ViewStyleHelper.applyDefaultMargins(inputParams);
        inputField.setLayoutParams(inputParams);
        // Views are filled by reloadContent only when no camera scan is requested. On the
        // camera path the title, image and input are left unfilled here.
        if (this.settings.isActionVisible() && this.settings.isCameraEnabled()) {
            // The scan starts from allPermissionsGranted once the camera permission is granted; a
            // refusal goes to permissionsDenied instead.
            this.requestCameraPermission();
        } else {
            this.reloadContent();
        }

    }

    private void showBarcodeImage() {
        barcodeImage.setImageDrawable(placeholderDrawable);
    }

    private void requestCameraPermission() {
        // Asks for the permission on the proxy's activity, with this view as the callback
        // receiving the outcome.
        PermissionRequester.requestPermissions(new String[]{"android.permission.CAMERA"}, ZenlaroClientProxy.getInstance().getActivity(), this);
    }

    @Override
    public void onResultWithImage(String code, Bitmap image) {
        // A null code is dropped: no record and no event.
        if (code != null) {
            try {
                // A failed JPEG encoding is treated like a missing image, so the record still
                // carries the code, with null image bytes.
                this.imageData = image != null ? BitmapCodec.toJpegBytes(image) : null;
            } catch (Exception e) {
                this.imageData = null;
            }

            AnswerRecord record = new AnswerRecord(settings.getKey(), settings.getClientKey(), code, this.imageData);
            // With direct send, the record goes out as a result tied to the click id; otherwise it
            // goes out as an action event of the settings' event kind.
            if (settings.isSendDirect()) {
                eventSink.onResult(record, settings.getClickId());
            } else {
                eventSink.onAction(createEvent(settings.getEventKind(), record));
            }
        }

    }

    @Override
    public void onScreenHidden() {
        // Mirrors allPermissionsGranted. The accessibility path removes the proxy's barcode
        // listener; the other path disconnects the screen manager, logging any failure instead of
        // throwing.
        scanner.stopScanning();
        if (AccessibilityHelper.isAccessibilityEnabled()) {
            ZenlaroClientProxy.getInstance().removeBarcodeListener(this);
        } else {
            try {
                ZenlaroClientProxy.getInstance().getScreenManager().disconnect();
            } catch (Exception e) {
                Log.e(this.logTag, Log.getStackTraceString(e));
            }
        }

        // finishActivity closes any activity this activity started for a result with request code
        // 55555.
        ZenlaroClientProxy.getInstance().getActivity().finishActivity(55555);
    }

    @Override
    public void allPermissionsGranted() {
        try {
            // In accessibility mode the proxy runs the scan with this view as the listener.
            // Otherwise the local scanner starts with the title, the image-capture flag and the
            // barcode type.
            if (AccessibilityHelper.isAccessibilityEnabled()) {
                ZenlaroClientProxy.getInstance().startBarcodeScan(this.settings.getBarcodeType(), this);
            } else {
                scanner.start(this, true, settings.getTitle(), settings.isImageCaptured(), this.settings.getBarcodeType());
            }
        } catch (ScanException e) {
            viewCreator.handleException(e);
        } catch (Exception e) {
            e.printStackTrace();
            viewCreator.handleException(new ProtocolException((short)289, "Cannot execute barcode scanning: " + e.getMessage(), (byte)2));
        }

    }

    @Override
    public void onResult(String code) {
        // A code without an image follows the same path, with a null image.
        this.onResultWithImage(code, null);
    }

    @Override
    public Object getEventData() {
        // Returns a record only for an editable field that still has focus, whose text the
        // focus-loss listener has therefore not sent yet; otherwise returns null.
        return this.settings.isEditable() && this.inputField.isFocused() ? new AnswerRecord(this.settings.getKey(), this.settings.getClientKey(), this.inputField.getText().toString(), this.imageData) : null;
    }

    @Override
    public void clearState() {
        // Clearing restarts the scan flow through the permission request rather than resetting any
        // field.
        this.requestCameraPermission();
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // Frees the scanner after the parent has handled the new configuration.
        this.scanner.release();
    }

    @Override
    public void permissionsDenied(String[] permissions) {
        // Reports the refused permission with the same code 289 that is used for scan start
        // failures.
        this.viewCreator.handleException(new ProtocolException((short)289, "Cannot execute barcode scanning since the user did not grant the required runtime permission.", (byte)2));
    }

    @Override
    public void reloadContent() {
        // The title, the image row and the input field share one visibility flag.
        titleView.setVisibility(this.settings.isTextVisible() ? View.VISIBLE : View.GONE);
        imageLayout.setVisibility(this.settings.isTextVisible() ? View.VISIBLE : View.GONE);
        // The input field is rebuilt to match the current editable setting. The old one is removed
        // first, so the column keeps a single field.
        contentLayout.removeView(this.inputField);
        inputField = this.createInputField();
        contentLayout.addView(this.inputField);
        inputField.setVisibility(this.settings.isTextVisible() ? View.VISIBLE : View.GONE);
        // In a dialog the action bar is removed here and added back at the end only if it is
        // visible, which keeps it as the container's last child.
        if (this.isDialog) {
            this.container.removeView((ScreenLayoutView)this.actionBar);
        }

        actionBar.setActionButtonVisible(this.settings.isActionVisible(), this.scanLabel);
        if (this.settings.isTextVisible()) {
            titleView.setText(this.settings.getTitle());
            ViewStyleHelper.applyTextViewStyleAligned(this.titleView, this.settings.getTitleFont(), (byte)2);
            inputField.setText(this.settings.getInputText());
            if (this.settings.isEditable()) {
                ViewStyleHelper.setEditTextStyleWithGravity((EditText)this.inputField, this.settings.getInputFont(), this.settings.getInputGravity());
                ViewUtils.setBackgroundDrawable(this.inputField, ViewFactory.createTextFieldDrawable(this.settings.getFieldStyle(), false, Color.WHITE, this.settings.isEditable()));
            } else {
                ViewStyleHelper.applyTextViewStyleAligned(this.inputField, this.settings.getInputFont(), (byte)2);
            }

            // Stored bytes replace imageData. A decode status other than 0 clears the image, and
            // no stored bytes show the placeholder.
            if (!DataUtils.isEmptyBytes(this.settings.getBitmapData())) {
                DecodeResult result = BitmapUtils.decodeWithConfig(this.imageData = this.settings.getBitmapData(), 0);
                if (result.getStatus() == 0) {
                    barcodeImage.setImageBitmap(result.getBitmap());
                } else {
                    barcodeImage.setImageDrawable(null);
                }
            } else {
                this.showBarcodeImage();
            }
        }

        if (this.settings.isActionVisible() && this.isDialog) {
            this.container.addView((ScreenLayoutView)this.actionBar);
        }

    }

    @Override
    public void applyUpdates() {
    }

    @Override
    public void beginUpdates() {
    }

    @Override
    public boolean isInteractive() {
        return false;
    }

    @Override
    public boolean canNavigate(boolean force) {
        return true;
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public void applyState(Size2 theme) {
    }

    @Override
    public void refreshView() {
    }
}
