/*
 * Captures one location fix for an answer, shows it as "lat:lon" text and offers a map of that
 * point. When GPS is off, location settings are requested and setFlag resumes the capture from the
 * callback. A capture creates a SingleFixLocator when none is in use and runs this view as a
 * background thread. That thread takes the fix, closes the provider, marks the view idle and hands
 * the coordinate to messageHandler. The handler formats the coordinate and reports it, as a
 * delayed forwarded result in retry mode outside dialogs and as an action event otherwise. The
 * idle flag keeps each capture to one thread, and onScreenHidden clears the handler so a late fix
 * is dropped.
 */
package app.tablescreen;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenlaro.client.android.activities.GoogleMapsActivity;

import app.screen2.ScreenView;
import app.radio.BaseScreenView;
import app.radio.ProgressDialog;
import app.events3.ErrorLog;
import screen.ScreenHandler;
import app.form4.FormViewOptions;
import app.form4.AnswerRecord;
import app.quiz.model.QuizQuestion;
import app.bluetooth.callback.DisconnectCallback;
import app.bluetooth.callback.ShutdownCallback;
import app.bluetooth.callback.ReadCallback;
import app.callback.FlagSetter;
import app.ui.header.SwitchViewHost;
import app.ui.header.SwitchViewListener;
import app.ui.action.ScreenContentView;
import app.ui.complex.ScreenLayoutView;
import app.ui.complex.ComplexTitleBar;
import app.ui.action.SignatureCallback;
import app.ui.helpers.ViewStyleHelper;
import app.ui.helpers.Size2;
import app.ui.style.ViewFactory;
import app.core2.ZenlaroClientProxy;
import gps.GpsCoordinate;
import gps.SingleFixLocator;
import app.util.StringUtil;

public class LocationCaptureView extends ScreenView
        implements DisconnectCallback, ShutdownCallback, ReadCallback, Runnable,
        FlagSetter, SwitchViewListener, SignatureCallback {

    /**
     * Only when this is true does reloadContent show an error text for an empty location.
     */
    private boolean showErrorOnFailure = false;
    private TextView titleView;
    private TextView coordinatesView;
    private LinearLayout detailsLayout;
    private GpsCoordinate location = null;
    private SwitchViewHost mapView;
    private ScreenContentView actionView;
    private ViewGroup contentView;
    private String title;
    private ProgressDialog processingDialog;
    private Handler messageHandler;
    private SingleFixLocator locationProvider;
    private Thread locationThread = null;
    /**
     * True while no fix thread runs; startLocationThread clears it, and run and onScreenHidden set
     * it again.
     */
    private boolean idle = true;
    /**
     * Read from the model in buildViews and multiplied by 1000 for the locator; a positive value
     * makes capture start at build time and sends setFlag down the retry path.
     */
    private short updateInterval;
    private final QuizQuestion model;
    /**
     * Once set, results outside dialog mode are reported through a delayed onResult instead of
     * onAction.
     */
    private boolean retryPending = false;

    public LocationCaptureView(View layout, FormViewOptions data, boolean background,
                               ScreenHandler handler, BaseScreenView screen, ErrorLog log) {
        super(layout, data, background, handler, screen, log);
        model = (QuizQuestion) data;
        title = ZenlaroClientProxy.getInstance().getLocalizer().strip("capture-location");

        createHandler();
        buildViews();

        setContentDescription("CaptureLocationScreenView");
    }

    @Override
    public void onScreenHidden() {
        // Marking idle lets a later clearState create a new provider; nulling the handler makes a
        // still-running fix thread drop its result.
        idle = true;
        messageHandler = null;
        post(new Runnable() {

            @Override
            public void run() {
                if (processingDialog != null) {
                    processingDialog.cancel();
                }
            }
        });
        ZenlaroClientProxy.getInstance().cancelRequest(3);
        // Exceptions from closing are ignored so the hide always completes.
        if (locationProvider != null) {
            try {
                locationProvider.close();
            }
            catch (Exception ex) {
            }
        }
    }

    @Override
    public void clearState() {
        if (!isGpsEnabled()) {
            requestLocationPermission();
        }
        else {

            // A provider is only created while idle, so a running thread keeps its own;
            // startLocationThread repeats the idle check before starting.
            synchronized (this) {
                if (idle) {
                    createLocationProvider();
                }
                startLocationThread();
            }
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
        detailsLayout.removeAllViews();
        contentView.removeView(detailsLayout);
        // In dialog mode the action view is also removed, so that it can be re-added after the
        // details and stay at the bottom.
        if (isDialog) {
            contentView.removeView((ScreenLayoutView) actionView);
        }

        // Retrieve the new data
        location = new GpsCoordinate(model.getName(), viewCreator);
        if (model.isEditable()) {
            ViewStyleHelper.applyTextViewStyleAligned(titleView, model.getTitleFont(), model.getLabelAlignment());
            ViewStyleHelper.applyTextViewStyleAligned(coordinatesView, model.getInputFont(), model.getValueAlignment());
        }

        // Add the new views
        contentView.addView(detailsLayout);
        if (location.isEmpty()) {
            if (showErrorOnFailure) {
                coordinatesView.setText(resources.strip("error-capture-location"));
                detailsLayout.addView(coordinatesView);
            }
        }
        else {
            titleView.setText(model.getLabelText());
            // A fix of 48.137154, 11.576124 displays as "48.1372:11.5761".
            coordinatesView.setText(formatCoordinates(location.getLatitude(), location.getLongitude()));
            detailsLayout.addView(titleView);
            detailsLayout.addView(coordinatesView);
        }

        if (model.isEditable()) {
            ViewStyleHelper.applyMarginsToViews(model.getMargins(), detailsLayout);
            ViewStyleHelper.applyPaddingToViews(model.getPaddings(), detailsLayout);
        }

        // Without the maps API the map button is left as built; with it, the button is enabled
        // only for a non-empty location, and in dialog mode the bar hides while both title and
        // location are empty.
        if (ZenlaroClientProxy.getInstance().hasMapsApi()) {
            mapView.setSwitchViewButtonEnabled(!location.isEmpty());
            if (isDialog) {
                boolean missingTitle = StringUtil.isBlank(model.getTitle()) && location.isEmpty();
                ((ComplexTitleBar) mapView).setVisibility(missingTitle ? GONE : VISIBLE);
            }
        }

        actionView.setActionButtonVisible(model.isEditable(), title);
        if (isDialog && model.isEditable()) {
            contentView.addView((ScreenLayoutView) actionView);
        }
    }

    /** An answer changed (a fix captured): the details show the model's value anew. */
    @Override
    public void applyUpdates() {
        reloadContent();
    }

    @Override
    public void beginUpdates() {
    }

    @Override
    public void onSwitchViewClicked() {

        // With no location the click is ignored; otherwise the map screen opens with the
        // coordinates as "latitude" and "longitude" extras.
        if (!location.isEmpty()) {
            Intent intent = new Intent(getContext(), GoogleMapsActivity.class);
            intent.putExtra("latitude", location.getLatitude());
            intent.putExtra("longitude", location.getLongitude());
            getContext().startActivity(intent);
        }
    }

    @Override
    public void setFlag(boolean hasLocation) {

        // Called back after the location settings request: true resumes capture, with the retry
        // path when an interval is set, and false shows the error text in place of the
        // coordinates.
        if (hasLocation) {
            if (idle) {
                createLocationProvider();
            }
            if (updateInterval > 0) {
                startLocationWithTimeout(updateInterval);
            }
            else {
                startLocationThread();
            }
        }
        else {
            titleView.setText("");
            coordinatesView.setText("\n" + resources.strip("error-capture-location"));
        }
    }

    @Override
    public void run() {

        // Runs on the thread started by startLocationThread; closing the dialog is posted because
        // view work belongs on the UI thread.
        GpsCoordinate coordinate = locationProvider.getFix();
        post(new Runnable() {

            @Override
            public void run() {
                if (processingDialog != null) {
                    processingDialog.cancel();
                }
            }
        });
        idle = true;
        try {
            locationProvider.close();
        }
        catch (Exception ex) {
        }

        Message message = new Message();
        message.obj = coordinate;

        // Copying the field means a concurrent onScreenHidden that nulls it cannot cause a
        // NullPointerException between the check and the send.
        Handler handler = messageHandler;
        if (handler != null) {
            handler.sendMessage(message);
        }
    }

    // -----------------------------------------------------------------------------------------------------------
    // H E L P E R   M E T H O D S
    // -----------------------------------------------------------------------------------------------------------

    private void createLocationProvider() {
        LocationManager manager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        // A new locator is built for every capture, with the interval times 1000, so an interval
        // of 5 gives 5000.
        locationProvider = new SingleFixLocator(manager, updateInterval * 1000, true);
    }

    private boolean isGpsEnabled() {
        LocationManager manager = (LocationManager) ZenlaroClientProxy.getInstance()
                .getActivity().getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider is checked; network location alone still counts as disabled.
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    private void requestLocationPermission() {
        ZenlaroClientProxy.getInstance().requestLocationSettings(this);
    }

    private void startLocationWithTimeout(int interval) {
        // This checks the field rather than its argument, and sets retryPending before the thread
        // starts, which changes how the result is reported.
        if (updateInterval > 0) {
            retryPending = true;
            startLocationThread();
        }
    }

    private void buildViews() {

        if (isDialog) {
            contentView = this;
            ComplexTitleBar mapView_ = addButtonView(this,
                    (Bitmap) fieldConfig.getMapIcon(false),
                    (Bitmap) fieldConfig.getMapIcon(true),
                    this);

            // In dialog mode the map title bar is dropped when there is neither a title nor the
            // maps API; in screen mode the header's switch button serves as the map view.
            if (StringUtil.isBlank(model.getTitle()) && !ZenlaroClientProxy.getInstance().hasMapsApi()) {
                contentView.removeView(mapView_);
            }
            else {
                mapView_.setVisibility(VISIBLE);
            }
            mapView = mapView_;

            mapView.setSwitchViewButtonEnabled(false);
            actionView = createSecondaryButton((Bitmap) fieldConfig.getCaptureLocationIcon(false),
                    (Bitmap) fieldConfig.getCaptureLocationIcon(true), this);
        }
        else {
            mapView = setupHeader(model);
            mapView.setSwitchViewIcons((Bitmap) fieldConfig.getMapIcon(false), (Bitmap) fieldConfig.getMapIcon(true));
            mapView.setSwitchViewButtonEnabled(false);
            mapView.setSwitchViewButtonListener(this);

            contentView = this;
            actionView = findFooterBar();
            actionView.setActionButtonIcons((Bitmap) fieldConfig.getCaptureLocationIcon(false),
                    (Bitmap) fieldConfig.getCaptureLocationIcon(true));
            actionView.setActionButtonListener(this);
        }
        actionView.setActionButtonVisible(model.isEditable(), title);

        addTextLabel(model.getScreenText(), contentView);

        // Create the views for the location details
        titleView = ViewFactory.createStandardTextView();
        coordinatesView = ViewFactory.createStandardTextView();
        detailsLayout = new LinearLayout(getContext());
        detailsLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        detailsLayout.setOrientation(LinearLayout.VERTICAL);

        if (model.isEditable()) {
            ViewStyleHelper.applyTextViewStyleAligned(titleView, model.getTitleFont(), model.getLabelAlignment());
            ViewStyleHelper.applyTextViewStyleAligned(coordinatesView, model.getInputFont(), model.getValueAlignment());
        }

        // With a positive interval an editable model captures at once (or asks for location
        // settings), a read-only model outside dialog mode sends a null result to its forward
        // target, and reloadContent is not called; with no interval only the details are shown.
        updateInterval = model.getUpdateInterval();

        if (updateInterval > 0) {
            if (model.isEditable()) {
                if (!isGpsEnabled()) {
                    requestLocationPermission();
                }
                else {
                    createLocationProvider();
                    startLocationWithTimeout(updateInterval);
                }
            }
            else {
                if (!isDialog) {
                    if (!model.isEditable()) {
                        // Send an empty event
                        eventSink.onResult(null, model.getForwardTarget());
                    }
                }
            }
        }
        else {
            reloadContent();
        }
    }

    /**
     * Create the message handler from this thread.
     */
    private void createHandler() {

        messageHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {

                // An empty fix becomes an empty coordinate string, so a failed capture is still
                // reported as an answer.
                location = (GpsCoordinate) msg.obj;
                String latLon = "";
                if (!location.isEmpty()) {
                    latLon = formatCoordinates(location.getLatitude(), location.getLongitude());
                }
                final short qKey = model.getKey();
                final String qTitle = model.getIdentifier();
                final AnswerRecord data = new AnswerRecord(qKey, qTitle, latLon);
                final byte type = model.getEventType();

                if (retryPending && !isDialog) {
                    try {
                        // The delayed report runs 100 ms later on a Handler bound to the current
                        // thread's Looper.
                        new Handler().postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                eventSink.onResult(data, model.getForwardTarget());
                            }
                        }, 100L);
                    }
                    catch (Exception ex) {
                    }
                }
                else {
                    // Report the success or failure
                    eventSink.onAction(createEvent(type, data));
                }

                super.handleMessage(msg);
            }
        };
    }

    private void startLocationThread() {

        // Does nothing while a thread is running or the model is read-only; the dialog is shown
        // before the thread starts, and run closes it.
        if (idle && model.isEditable()) {

            processingDialog = ProgressDialog.showProgress(resources.strip("label-capturing"),
                    null, null, model);
            idle = false;
            locationThread = new Thread(this);
            locationThread.start();
        }
    }

    private String formatCoordinates(double latitude, double longitude) {

        try {
            // The default locale is used, so "48,1372" style output can occur; the replace below
            // turns commas back into dots without touching the ":" separator.
            String latitudeStr = String.format("%.4f", latitude);
            String longitudeStr = String.format("%.4f", longitude);
            String coordinates = latitudeStr + ":" + longitudeStr;
            return coordinates.replace(",", ".");
        }
        catch (Exception ex) {
            // The fallback prints the location field, not the passed values.
            return location.toString();
        }
    }
}
