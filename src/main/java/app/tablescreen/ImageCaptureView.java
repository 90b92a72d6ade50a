/*
 * Lets the user capture an image with the camera or pick one from storage, shows the model's
 * current image, and reports the chosen image as an answer record. The constructor picks choose or
 * capture mode, creates the message handler and builds the views; for an editable auto-capture
 * model it starts a request at once, otherwise it shows the stored image. Results come back
 * through callbacks. Text and code results carry a file path that is passed in a Handler message
 * to processImageData, which reads the bytes (re-encoding camera JPEGs with rotation). Image
 * results are PNG-compressed and sent straight through onDataResult. Either path ends in
 * eventSink, as a forwarded result when the model auto-forwards, otherwise as an action event.
 */
package app.tablescreen;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zenlaro.client.android.activities.FullSizeImageActivity;
import com.zenlaro.client.android.app.demo.R;

import java.io.ByteArrayOutputStream;

import app.screen2.ScreenView;
import app.radio.BaseScreenView;
import app.radio.ProgressDialog;
import app.events3.ErrorLog;
import screen.ScreenHandler;
import app.form4.FormViewOptions;
import app.form4.AnswerRecord;
import app.quiz.model.QuizAnswer;
import app.bluetooth.callback.DisconnectCallback;
import app.bluetooth.callback.ShutdownCallback;
import app.bluetooth.callback.ReadCallback;
import app.callback.ShareListener;
import app.callback.FlagListener;
import app.ui.action.ScreenContentView;
import app.ui.complex.ScreenLayoutView;
import app.ui.action.SignatureCallback;
import app.ui.helpers.ViewStyleHelper;
import app.ui.helpers.DisplayUtils;
import app.ui.helpers.Size2;
import app.ui.style.ViewFactory;
import app.core2.ZenlaroClientProxy;
import app.sensor.OrientationListener;
import accessibility.AccessibilityHelper;
import app.files.FileNameUtils;
import app.bitmap2.BitmapCodec;
import app.util.ImageInfoParser;
import app.storage2.AppDirs;
import app.storage2.ExternalStorage;
import app.error.ProtocolException;
import camera2.CameraManager2;

public class ImageCaptureView extends ScreenView
        implements DisconnectCallback, ShutdownCallback, ReadCallback, ShareListener, FlagListener,
        View.OnClickListener, SignatureCallback {

    private final String tag = getClass().getSimpleName();
    private ImageView imageView;
    private ViewGroup contentView;
    private ScreenContentView actionView;
    private LinearLayout imageContainer;
    private Bitmap image;
    /**
     * Set only on the direct-camera path of requestImage; while it is non-null, showImagePath
     * applies the model's attribute 3 to the display orientation after each callback.
     */
    private OrientationListener.Orientation imageSource;
    private Handler messageHandler;
    private ProgressDialog processingDialog;
    private String imagePath = null;
    private String title;
    private boolean useDeviceCamera = false;
    private final QuizAnswer model;
    /**
     * True when the model's screen type is 33; it selects the picker over the camera, the icon
     * set, the title key and how processImageData reads the result file.
     */
    private boolean chooseMode = true;
    /**
     * Set when requestImage starts a camera request and cleared by every result callback, so a
     * second clearState cannot start another camera while one is outstanding.
     */
    private boolean requestPending = false;

    public ImageCaptureView(View layout, FormViewOptions data, boolean background, ScreenHandler handler,
                            BaseScreenView screen, ErrorLog log, Size2 previousSize) {
        super(layout, data, background, handler, screen, log);
        model = (QuizAnswer) data;
        chooseMode = (model.getScreenType() == 33);
        title = ZenlaroClientProxy.getInstance().getLocalizer().strip(chooseMode ?
                "choose-image" : "capture-image");
        // A missing or non-Boolean attribute throws (ClassCastException, or NullPointerException
        // when unboxing null); either case leaves the flag false.
        try {
            useDeviceCamera = (Boolean) model.getAttribute(1);
        }
        catch (Exception ex) {
            useDeviceCamera = false;
        }

        // The handler must exist before buildViews, which may start an auto-capture whose results
        // are routed through it; the no-argument Handler binds to the constructing thread's
        // Looper.
        createHandler();
        buildViews();

        setContentDescription("CaptureImageScreenView");
    }

    @Override
    public void onScreenHidden() {
        // The progress dialog is closed right away, while view removal and bitmap recycling are
        // queued to run on the UI thread.
        dismissDialog();
        // Recycle the previously displayed bitmap on the UI thread
        post(new Runnable() {

            @Override
            public void run() {

                contentView.removeAllViewsInLayout();
                if (image != null) {
                    image.recycle();
                    image = null;
                }
            }
        });
        ZenlaroClientProxy.getInstance().cancelRequest(0);
        ZenlaroClientProxy.getInstance().cancelRequest(6);
        ZenlaroClientProxy.getInstance().cancelRequest(5);
        ZenlaroClientProxy.getInstance().cancelRequest(1);

        // Cleanup temporary image files
        AppDirs.deleteFile(getContext(), FullSizeImageActivity.tempImageFileName);
        // Both temporary files are removed on every hide, so a later capture or full-size view has
        // to write them again.
        AppDirs.deleteFile(getContext(), "CaptureTempImage.jpg");

        // A failing disconnect is only logged, so the rest of the hide is not interrupted.
        try {
            ZenlaroClientProxy.getInstance().getScreenManager().disconnect();
        }
        catch (Exception ex) {
            Log.e(tag, Log.getStackTraceString(ex));
        }
    }

    @Override
    public void clearState() {
        // Each clear starts a fresh request in the mode's own way: the image picker in choose
        // mode, a camera capture otherwise.
        if (chooseMode) {
            requestLoadImage();
        }
        else {
            requestImage();
        }
    }

    @Override
    public boolean canNavigate(boolean forward) {
        return true;
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public boolean isInteractive() {
        return false;
    }

    @Override
    public Object getEventData() {
        return null;
    }

    @Override
    public void refreshView() {
    }

    @Override
    public void applyState(Size2 previousSize) {
    }

    @Override
    public void reloadContent() {
        // Remove the old views
        imageContainer.removeAllViewsInLayout();
        // The container is emptied and detached first; re-adding it below would throw
        // IllegalStateException if it still had a parent.
        contentView.removeView(imageContainer);

        // Recycle the previously displayed bitmap
        if (image != null) {
            image.recycle();
            image = null;
        }
        // The previous bitmap has already been recycled at this point, so the view never keeps a
        // reference to a recycled image.
        image = (Bitmap) model.getImage();
        // With no image only the action view (dialog and editable) goes into the container, and
        // imagePath keeps its previous value.
        if (image != null) {
            imageView.setImageBitmap(image);
            imagePath = model.getImagePath();
            imageContainer.addView(imageView);
        }

        // Add the new views
        if (isDialog && model.isEditable()) {
            imageContainer.addView((ScreenLayoutView) actionView);
        }
        contentView.addView(imageContainer);
        actionView.setActionButtonVisible(model.isEditable(), title);
    }

    @Override
    public void applyUpdates() {
    }

    @Override
    public void beginUpdates() {
    }

    @Override
    public void onTextResult(String data, String filePath, boolean rotate) {

        // Pending state and orientation are reset even for a null result, which returns without
        // showing a dialog or sending an answer.
        requestPending = false;
        showImagePath();
        if (data == null) {
            return;
        }
        imagePath = filePath;
        processingDialog = ProgressDialog.showProgress(resources.strip("camera-processing-image"),
                null, null, model);

        if (messageHandler != null) {
            Message message = new Message();
            Bundle bundle = new Bundle();
            bundle.putString("imageDataFilePath", data);
            bundle.putBoolean("rotate", rotate);
            message.setData(bundle);
            // The message carries only the rotate flag; the missing "rotation degree" key reads
            // back as 0 in the handler, so only the flag can cause a rotation.
            messageHandler.sendMessage(message);
        }
    }

    @Override
    public void onCodeResult(String data, String filePath, int rotation) {

        // Same flow as onTextResult, but it carries a rotation code instead of the flag, which
        // then reads back as false.
        requestPending = false;
        showImagePath();
        if (data == null) {
            return;
        }
        imagePath = filePath;
        processingDialog = ProgressDialog.showProgress(resources.strip("camera-processing-image"),
                null, null, model);

        if (messageHandler != null) {
            Message message = new Message();
            Bundle bundle = new Bundle();
            bundle.putString("imageDataFilePath", data);
            bundle.putInt("rotation degree", rotation);
            message.setData(bundle);
            messageHandler.sendMessage(message);
        }
    }

    @Override
    public void onDataResult(byte[] response, String format) {
        requestPending = false;
        showImagePath();
        // The second string argument goes where processImageData puts the image path;
        // onImageResult passes the image path there.
        AnswerRecord data = new AnswerRecord(model.getKey(), model.getIdentifier(), format, response);
        if (model.isAutoForward()) {
            eventSink.onResult(data, model.getForwardTarget());
        }
        else {
            eventSink.onAction(createEvent(model.getEventType(), data));
        }
    }

    /**
     * A null path only closes the dialog and sends no answer. In choose mode the file bytes are
     * sent unchanged; in capture mode a readable file whose parsed image type is 2 is decoded,
     * rotated and re-encoded. Otherwise, or if reading fails, the model's stored bytes and path
     * are sent again.
     */
    private void processImageData(String imageDataFilePath, boolean rotate, int rotationDegree) {

        if (imageDataFilePath == null) {
            dismissDialog();
            return;
        }

        byte[] data;
        if (chooseMode) {
            try {
                data = FileNameUtils.readBytes(imageDataFilePath);
            }
            catch (Exception e) {
                data = model.getImageData();
                imagePath = model.getImagePath();
            }
        }
        else {
            byte[] imageData = AppDirs.readFile(getContext(), imageDataFilePath);
            if (imageData == null || ImageInfoParser.getImageType(imageData) != 2) {
                data = model.getImageData();
                imagePath = model.getImagePath();
            }
            else {
                try {
                    // Convert image to Bitmap
                    Bitmap bitmap = BitmapCodec.decodeRgb565(imageData, 1);
                    // EXIF orientation is applied first; any extra rotation below is added on top
                    // of the EXIF-corrected bitmap.
                    Bitmap rotated = BitmapCodec.rotateByExif(getContext().getFileStreamPath(imageDataFilePath).toString(),
                            bitmap);

                    int imgWidth = rotated.getWidth();
                    int imgHeight = rotated.getHeight();
                    // A rotation code takes precedence over the flag: code 2 forces rotation by
                    // 180, code 0 with the flag set gives 90, and code 0 without the flag
                    // re-encodes unrotated. An unknown code such as 5 sets rotate but maps to 0
                    // degrees.
                    if (rotationDegree != 0) {
                        rotate = true;
                        rotationDegree = rotationToDegrees(rotationDegree);
                    }
                    else if (rotate) {
                        rotationDegree = 90;
                    }
                    if (rotate) {
                        Matrix matrix = new Matrix();
                        matrix.postRotate(rotationDegree);
                        // The copy covers the whole bitmap, with the rotation matrix and filtering
                        // applied.
                        Bitmap rotatedSource = Bitmap.createBitmap(rotated, 0, 0, imgWidth, imgHeight, matrix, true);
                        // Both branches encode at the camera manager's JPEG quality, so chosen and
                        // captured sizes follow one setting.
                        int q = CameraManager2.getInstance().getJpegQuality();
                        data = BitmapCodec.toJpegBytesQuality(rotatedSource, q);
                        rotatedSource.recycle();
                    }
                    else {
                        int q = CameraManager2.getInstance().getJpegQuality();
                        data = BitmapCodec.toJpegBytesQuality(rotated, q);
                    }
                    rotated.recycle();
                }
                catch (OutOfMemoryError e) {
                    ZenlaroClientProxy.showOutOfMemoryDialog("Image data too large", ZenlaroClientProxy.getInstance().getActivity());
                    data = null;
                }
            }
        }
        // Every path that reaches this point closes the progress dialog before the answer is sent.
        dismissDialog();

        AnswerRecord answerData = new AnswerRecord(model.getKey(), model.getIdentifier(), imagePath, data);
        if (model.isAutoForward()) {
            eventSink.onResult(answerData, model.getForwardTarget());
        }
        else {
            eventSink.onAction(createEvent(model.getEventType(), answerData));
        }
    }

    @Override
    public void onCompleted(boolean isCameraGranted) {
        // If the camera is granted and external storage is mounted, the app's camera starts and
        // the method returns. Missing storage raises error 292 through viewCreator instead. In
        // those failure cases, and when the camera is refused, the content is only invalidated
        // when the model does not auto-forward.
        requestPending = false;
        showImagePath();
        if (isCameraGranted) {

            if (ExternalStorage.isExternalStorageMounted()) {
                ZenlaroClientProxy.getInstance().startCamera(this, true);
                return;
            }
            else {
                ProtocolException exc = new ProtocolException((short) 292,
                        "Error on initializing camera / Error on initializing native camera app due to missing access to external storage.",
                        (byte) 3);

                viewCreator.handleException(exc);
            }
        }

        if (!model.isAutoForward()) {
            contentView.invalidate();
        }

    }

    @Override
    public void onFlagChanged(boolean hasLocation) {
        requestPending = false;
    }

    private void showImagePath() {
        // Only the direct-camera path sets imageSource, so after picker and accessibility requests
        // this does nothing.
        if (imageSource == null) {
            return;
        }
        post(new Runnable() {

            @Override
            public void run() {

                String path = (String) model.getAttribute(3);
                DisplayUtils.setOrientation(path);
            }
        });
    }

    @Override
    public void onClick(View view) {

        // The full-size view receives the model's stored bytes, not the bitmap currently shown.
        if (view.equals(imageView)) {
            byte[] data = model.getImageData();
            ZenlaroClientProxy.getInstance().showFullSizeImage(data, this);
        }
    }

    // -----------------------------------------------------------------------------------------------------------
    // H E L P E R   M E T H O D S
    // -----------------------------------------------------------------------------------------------------------

    /**
     * Helper method to initialize views.
     */
    private void buildViews() {

        // Get the images that have to be used for the popup button
        Bitmap correctIcon;
        Bitmap wrongIcon;
        // Each mode supplies its own icon pair; the false and true arguments fetch the button's
        // two icon states.
        if (chooseMode) {
            correctIcon = (Bitmap) fieldConfig.getChooseImageIcon(false);
            wrongIcon = (Bitmap) fieldConfig.getChooseImageIcon(true);
        }
        else {
            correctIcon = (Bitmap) fieldConfig.getCaptureImageIcon(false);
            wrongIcon = (Bitmap) fieldConfig.getCaptureImageIcon(true);
        }

        // In dialog mode content goes into this view itself and a secondary button is created
        // here; in screen mode the scroll view's content container and the footer bar are used.
        if (isDialog) {
            contentView = this;
            addHeaderButton(model, this);
            actionView = createSecondaryButton(correctIcon, wrongIcon, this);
        }
        else {
            setupHeader(model);

            View scrollView = ViewFactory.createSimpleScreenScrollView(model);
            addView(scrollView);
            contentView = (ViewGroup) scrollView.findViewById(R.id.SynevelScreenContent);

            actionView = findFooterBar();
            actionView.setActionButtonIcons(correctIcon, wrongIcon);
            actionView.setActionButtonListener(this);
        }
        actionView.setActionButtonVisible(model.isEditable(), title);

        addTextLabel(model.getScreenText(), contentView);

        // The container is inflated with no parent and stays detached; reloadContent attaches it,
        // and it also owns imageView, which is removed and re-added on each reload.
        imageContainer = (LinearLayout) inflater.inflate(R.layout.synevel_capture_image_screen_image, null);
        if (AccessibilityHelper.isAccessibilityEnabled()) {
            AccessibilityHelper.makeAccessible(imageContainer);
        }
        imageView = (ImageView) imageContainer.findViewById(R.id.ImageCaptureScreenImageView);

        ViewStyleHelper.setBorderDrawable(imageView, actionConfig);
        imageView.setOnClickListener(this);

        // Refresh the data
        if (model.isEditable() && model.isAutoCapture()) {
            clearState();
        }
        else {
            reloadContent();
        }
        if (model.isEditable()) {
            ViewStyleHelper.applyMarginsToViews(model.getMargins(), imageView);
        }
    }

    /**
     * Create the message handler from this thread.
     */
    private void createHandler() {

        messageHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {

                // Missing keys read back as null, false and 0, so text and code messages can share
                // this handler.
                if (msg != null && msg.getData() != null) {
                    Bundle bundle = msg.getData();
                    String imageDataFilePath = bundle.getString("imageDataFilePath");
                    boolean rotate = bundle.getBoolean("rotate");
                    int rotationDegree = bundle.getInt("rotation degree");
                    processImageData(imageDataFilePath, rotate, rotationDegree);
                }
                super.handleMessage(msg);
            }
        };
    }

    private void requestImage() {
        // Three request paths: accessibility capture; the app's camera when the model asks for it;
        // otherwise the current orientation is recorded (and locked to 4 before Lollipop) before
        // the camera starts. The pending flag is set after any of them.
        if (requestPending) {
            return;
        }
        if (AccessibilityHelper.isAccessibilityEnabled()) {
            ZenlaroClientProxy.getInstance().requestImageCapture(this);
        }
        else if (useDeviceCamera) {
            ZenlaroClientProxy.getInstance().startCamera(this, true);
        }
        else {
            imageSource = DisplayUtils.getScreenOrientation();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                ZenlaroClientProxy.getInstance().setOrientation(4);
            }
            ZenlaroClientProxy.getInstance().startCamera(this, false);
        }
        requestPending = true;
    }

    /**
     * The picker request neither checks nor sets requestPending.
     */
    private void requestLoadImage() {
        final String title = resources.strip("command-load-image");
        ZenlaroClientProxy.getInstance().pickImage(this, title);
    }

    private void dismissDialog() {
        // With no dialog, or one already closed, this does nothing.
        if (processingDialog != null && processingDialog.isShowing()) {
            processingDialog.cancel();
        }
    }

    @Override
    public void onImageResult(Bitmap image, String path) {

        requestPending = false;

        // PNG is lossless, so the quality value 100 does not change the output; the bytes then go
        // through onDataResult with the path passed as its format argument.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, bytes);

        onDataResult(bytes.toByteArray(), path);
    }

    /**
     * Codes 1, 2 and 3 map to 90, 180 and 270 degrees; any other value maps to 0.
     */
    private int rotationToDegrees(int rotation) {

        switch (rotation) {
            case 1:
                rotation = 90;
                break;
            case 2:
                rotation = 180;
                break;
            case 3:
                rotation = 270;
                break;
            default:
                rotation = 0;
                break;
        }

        return rotation;
    }
}
