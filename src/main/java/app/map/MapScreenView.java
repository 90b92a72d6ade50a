/*
 * Shows a Google map inside a form screen with the model's markers, an optional path line and
 * optionally the device location, and reports marker taps, info window taps and drag results
 * through the screen callback. The constructor asks for location permissions; either outcome runs
 * rebuildMap, which lays out the screen, attaches the map fragment's view and requests the map,
 * and onMapReady then adds the markers and frames the camera. Model markers carry their model
 * index as a tag, which each marker handler uses to look them up, while markerData maps each
 * marker to its extra data.
 */
package app.map;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ZoomButtonsController;

import com.akexorcist.googledirection.DirectionCallback;
import com.akexorcist.googledirection.model.Direction;
import com.akexorcist.googledirection.model.Step;
import com.akexorcist.googledirection.util.DirectionConverter;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import app.form4.AnswerRecord;
import app.form4.FormViewOptions;
import app.quiz.model.QuizScore;
import app.bluetooth.callback.DisconnectCallback;
import app.bluetooth.callback.ReadCallback;
import app.bluetooth.callback.ShutdownCallback;
import app.callback.FlagSetter;
import app.core2.ZenlaroClientProxy;
import app.events3.ErrorLog;
import app.model2.Color2;
import app.radio.BaseScreenView;
import app.screen2.ScreenView;
import app.ui.helpers.Size2;
import app.ui.helpers.ViewStyleHelper;
import app.ui.style.ViewFactory;
import app.util.StringUtil;
import permission.PermissionCallback;
import permission.PermissionRequester;
import screen.ScreenHandler;
import directions.GeoPoint;
import directions.Route2;

import app.ui.action.ScreenContentView;
import app.ui.action.SignatureCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class MapScreenView extends ScreenView implements DisconnectCallback, ShutdownCallback, ReadCallback, ZoomButtonsController.OnZoomListener, SignatureCallback, FlagSetter,
        OnMapReadyCallback, DirectionCallback,
        GoogleMap.OnMarkerDragListener, GoogleMap.OnInfoWindowClickListener,
        GoogleMap.InfoWindowAdapter, GoogleMap.OnMarkerClickListener, PermissionCallback {


    private final String logTag = getClass().getSimpleName();

    private String myLocationLabel;

    private GoogleMap map;

    private MapFragment mapFragment;

    /**
     * Widest an info window text may be, set to half the screen width and recomputed whenever
     * applyState gets new dimensions.
     */
    private int maxTextWidth;
    private boolean permissionGranted;

    /**
     * Line cap for info window text, used by setTruncatedText.
     */
    private final int maxLines = 5;

    /**
     * Zoom used when the camera centers on a single point.
     */
    private final int zoomLevel = 17;
    /**
     * Camera animation length in milliseconds, as animateCamera expects.
     */
    private final int animDuration = 1000;
    private final int lineWidth = 2;
    /**
     * Pixel margin kept around the marker bounds when several markers are framed.
     */
    private final int padding = 50;

    private final QuizScore mapModel;

    private ScreenContentView actionPanel;

    /**
     * Handler whose messages turn off the map's location layer; see createHandler.
     */
    private Handler locationHandler;
    private String apiKey;

    private LatLng focusLocation;
    private LatLng fallbackLocation;
    /**
     * Holds each marker on the map: model markers map to their extra data and the location marker
     * to null. rebuildMap replaces it, so it must run before onMapReady fills it.
     */
    private HashMap<Marker, Object> markerData;

    private List<LatLng> pathPoints;

    private List<Polyline> routeLines;

    private final ScreenHandler mapCallback;


    private ViewGroup container;


    private View mapView;



    public MapScreenView(View host, FormViewOptions config, boolean modal, ScreenHandler callback, BaseScreenView view, ErrorLog log, Size2 dimensions) {
        super(host, config, modal, callback, view, log);

        maxTextWidth = -1;

        permissionGranted = false;

        mapModel = (QuizScore)config;

        // Label for the action button that appears when the device location is shown.
        myLocationLabel = ZenlaroClientProxy.getInstance().getTextProvider().getVoiceCommand("my-location");
        createHandler();

        // The Maps key is read from the application's manifest meta-data; if the package lookup
        // fails, the exception is swallowed and apiKey stays null.
        try {
            String packageName = ZenlaroClientProxy.getInstance().getActivity().getPackageName();
            ApplicationInfo app = ZenlaroClientProxy.getInstance().getActivity().getPackageManager().
                    getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            apiKey = (String) app.metaData.get("com.google.android.maps.v2.API_KEY");
        }catch (PackageManager.NameNotFoundException e){}


        mapCallback = callback;

        maxTextWidth = dimensions.getWidth() /2;

        // The map is built only after one of the permission callbacks runs, or when reloadContent
        // is called.
        PermissionRequester.requestPermissions(PermissionRequester.LOCATION_PERMISSIONS, ZenlaroClientProxy.getInstance().getActivity(), this);
        setContentDescription("MapScreenView");
    }


    private void registerLocation() {

        // Called from rebuildMap only when the model shows the device location and GPS is off.
        ZenlaroClientProxy.getInstance().requestLocationSettings(this); // Register for GPS changes
    }


    private void fitCamera(GoogleMap map) {

        CameraUpdate position = null;
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        Marker lastMarker = null;

        // The builder collects every marker position, including the hidden location marker; when
        // there is exactly one marker, lastMarker ends up pointing to it.
        for (Marker entry : markerData.keySet()) {

            lastMarker = entry;
            builder.include(lastMarker.getPosition());

        }

        // Two or more markers are framed together with a 50 pixel margin. Exactly one marker zooms
        // to level 17 on focusLocation, then fallbackLocation, then the marker itself, in that
        // order. With no markers, the camera stays where it is. Example: one model marker plus a
        // location fix makes two entries, so the camera frames both.
        if (markerData.size() > 1) {

            position = CameraUpdateFactory.newLatLngBounds(builder.build(), padding);

        } else if (markerData.size() == 1) {

            if (focusLocation != null) {

                position = CameraUpdateFactory.newLatLngZoom(focusLocation, zoomLevel);

            } else if (fallbackLocation != null) {

                position = CameraUpdateFactory.newLatLngZoom(fallbackLocation, zoomLevel);

            } else if (lastMarker != null) {

                position = CameraUpdateFactory.newLatLngZoom(lastMarker.getPosition(), zoomLevel);

            }
        }

        if (position != null) {

            map.animateCamera(position, animDuration, null);

        }
    }

    private void rebuildMap() {

        // New collections on each rebuild keep markers from a previous map out of fitCamera and
        // out of the info window lookup.
        markerData = new HashMap<Marker, Object>();
        pathPoints = new ArrayList<LatLng>();
        routeLines = new ArrayList<Polyline>();

        Bitmap back = (Bitmap) fieldConfig.getButtonImage(false);
        Bitmap next = (Bitmap) fieldConfig.getButtonImage(true);

        // Removing the old container first keeps repeated rebuilds from stacking layouts.
        if (container != null)
            removeView(container);

        // A dialog gets its own layout and button bar; a full screen reuses the header and the
        // footer bar, setting the icons and this view as the listener.
        if (isDialog) {

            container = ViewFactory.createComplexMainLayout(getContext());
            addView(container);

            actionPanel = createSecondaryButton(back, next, this);

        } else {

            setupHeader(mapModel);

            container = ViewFactory.createSimpleScreenContentLayout();
            addView(container);

            actionPanel = findFooterBar();

            actionPanel.setActionButtonIcons(back, next);
            actionPanel.setActionButtonListener(this);

        }

        actionPanel.setActionButtonVisible(mapModel.isMyLocationShown(), myLocationLabel);
  

        addTextLabel(mapModel.getLabelText(), container);


        mapFragment = (MapFragment) ZenlaroClientProxy.getInstance().getActivity().getFragmentManager().
                findFragmentById(com.zenlaro.client.android.app.demo.R.id.map);


        // With no map fragment yet, the map view is created and the fragment is looked up again by
        // the same id.
        if (mapFragment == null) {

            mapView = ViewFactory.createGoogleMapsFragmentView();

            mapFragment = (MapFragment) ZenlaroClientProxy.getInstance().getActivity().
                    getFragmentManager().findFragmentById(com.zenlaro.client.android.app.demo.R.id.map);

        } else {

            mapView = mapFragment.getView();
            // A reused fragment's view may still sit in an earlier container; Android allows a
            // view only one parent, so it is detached before the addView below.
            ViewParent viewParent = mapView.getParent();

            if (viewParent != null)
                if (viewParent instanceof ViewGroup)
                    ((ViewGroup) viewParent).removeView(mapView);

            // Resumes the reused fragment, which onScreenHidden stops.
            mapFragment.onResume();
        }

        container.addView(mapView);


        // Clears the previous pass's markers and lines right away; onMapReady clears again when
        // the map arrives.
        if (map != null) map.clear();


        // Markers, the path and the camera are set up in onMapReady once the map is available.
        mapFragment.getMapAsync(MapScreenView.this);

        if (mapModel.isMyLocationShown()) {

            if (!isGpsEnabled()) {

                registerLocation();

            }
        }
    }

    private void createHandler() {

        // Created in the constructor, so the handler runs on that thread's looper. A message turns
        // off the location layer only when a map exists and permission was granted, because
        // setMyLocationEnabled needs location permission.
        locationHandler = new Handler() {

            @Override
            @SuppressLint("MissingPermission")
            public void handleMessage(Message msg) {

                if (MapScreenView.this.map != null) {
                    if (permissionGranted)
                        MapScreenView.this.map.setMyLocationEnabled(false);

                }

                super.handleMessage(msg);
            }
        };
    }


    private void setTruncatedText(String text, TextView container) {

        container.setSingleLine(false);
        container.setEllipsize(TextUtils.TruncateAt.END);
        container.setMaxLines(maxLines);

        if (!StringUtil.isBlank(text)) {

            String[] brokenLines = text.split("\r\n|\r|\n");

            if (brokenLines.length > maxLines) {

                int length = brokenLines.length;
                StringBuilder truncatedText = new StringBuilder();

                for (int i = 0; i < length - 1; i++) {

                    truncatedText.append(brokenLines[i]);

                    if (length - 2 >= 0 && i != (length - 2))
                        truncatedText.append("\n");
                }

                container.setText(truncatedText);

            } else
                container.setText(text);

        } else
            container.setText(text);
    }

    private BitmapDescriptor createMarkerIcon(int markerColor) {

        float[] hsv = new float[3];
        // Only the hue of the model color is kept, because the default marker takes a hue;
        // saturation, brightness and alpha are dropped. Example: pure red gives hue 0, the default
        // red pin.
        Color.colorToHSV(markerColor, hsv);

        BitmapDescriptor markerIcon = BitmapDescriptorFactory
                .defaultMarker(hsv[0]);

        return markerIcon;
    }


    private void setLocationChangeListener() {

        if (map != null)

            map.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {

                @Override
                public void onMyLocationChange(Location location) {

                    // Unregistering first makes the listener handle only the first fix; clearState
                    // and setFlag arm it again.
                    map.setOnMyLocationChangeListener(null);

                    try {

                        Log.i(logTag, "onMyLocationChange");

                        LatLng here = new LatLng(location.getLatitude(), location.getLongitude());
                        // The fix becomes an invisible marker with no tag, so fitCamera frames it
                        // while the click, drag and info window handlers skip it.
                        Marker current = map.addMarker(new MarkerOptions().position(here).draggable(true).visible(false));

                        markerData.put(current, null);

                        fitCamera(map);

                        if (actionPanel != null)

                            actionPanel.setActionButtonVisible(true, myLocationLabel);

                    } catch (Exception e) {

                        Log.e(logTag, Log.getStackTraceString(e));

                    }

                }

            });

    }


    private boolean isGpsEnabled() {

        LocationManager sensors = (LocationManager) ZenlaroClientProxy.getInstance().getActivity().getSystemService(Context.LOCATION_SERVICE);
        // Checks the GPS provider only; network location is not considered.
        return sensors.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    @Override
    public void onZoom(boolean zoomIn) {
    }

    @Override
    public void onScreenHidden() {
        if (mapFragment != null)
            mapFragment.onStop();
        // Stops the fragment, cancels the client's pending request, and posts an empty message so
        // the handler turns off the location layer.
        ZenlaroClientProxy.getInstance().cancelRequest(3);

        Message msg = new Message();
        locationHandler.sendMessage(msg);


    }


    @Override
    public void allPermissionsGranted() {
        // The flag is set before rebuildMap so that onMapReady may enable the location layer.
        permissionGranted = true;
        rebuildMap();
    }

    @Override
    public View getInfoWindow(Marker marker) {

        // Returning null makes the Maps library keep its default frame and ask getInfoContents for
        // the inner content.
        return null;
    }

    @Override
    public View getInfoContents(final Marker marker) {

        // Builds a horizontal row that holds the marker's image when its data is a Bitmap,
        // followed by a column with the title and, when it is non-empty, the snippet.
        LinearLayout containerWindow = new LinearLayout(getContext());
        containerWindow.setOrientation(LinearLayout.VERTICAL);
        containerWindow.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams windowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        windowParams.gravity=Gravity.LEFT | Gravity.CENTER_VERTICAL;
        containerWindow.setLayoutParams(windowParams);

        TextView title = new TextView(getContext());
        title.setMaxWidth(maxTextWidth);
        title.setGravity(Gravity.LEFT);
        title.setTextColor(Color.BLACK);


        setTruncatedText(marker.getTitle(), title);

        TextView description = new TextView(getContext());
        description.setText(marker.getSnippet());

        description.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        description.setMaxWidth(maxTextWidth);
        setTruncatedText(marker.getSnippet(), description);



        containerWindow.addView(title);

        LinearLayout markerContainer = new LinearLayout(getContext());

        markerContainer.setOrientation(LinearLayout.HORIZONTAL);
        markerContainer.setGravity(Gravity.CENTER_VERTICAL);


        // Only model markers, tagged with their index, get styling, the snippet line and the
        // image; the location marker shows just its title.
        if (marker.getTag() instanceof Integer) {

            int idx = (int) marker.getTag();
            Color2 color = mapModel.getMarkerStyle(idx);

            ViewStyleHelper.applyTextViewStyle(title, color);

            if (marker.getSnippet() != null && !marker.getSnippet().isEmpty()) {

                ViewStyleHelper.applyTextViewStyle(description, color);

                // Gray is set after the style so it overrides any text color the style applied.
                description.setTextColor(Color.GRAY);

                containerWindow.addView(description);
            }

            Object data = markerData.get(marker);

            if (data instanceof Bitmap) {

                ImageView imageView = new ImageView(getContext());
                imageView.setImageBitmap((Bitmap) data);
                markerContainer.addView(imageView);

            }

        }

        markerContainer.addView(containerWindow);

        return markerContainer;
    }

    @Override
    public void clearState() {

        // Arms the one-shot location listener again so the next fix is added and framed.
        setLocationChangeListener();
    }


    @Override
    public void applyState(Size2 dimensions) {

        // Info windows built after this use the new width; invalidate redraws the map view.
        maxTextWidth = dimensions.getWidth() / 2;

        if (mapView != null) {

            mapView.invalidate();

        }

    }

    @Override
    public void onDirectionFailure(Throwable t) {
        Log.i(logTag, "onDirectionFailure");
    }

    @Override
    public void onDirectionSuccess(Direction direction) {

        routeLines.clear();

        try {

            // Transit mode draws every step of the first leg of the first route in red and blue at
            // width 2; other modes draw that route's overview line in red. Any failure, such as an
            // empty route list, is caught and only logged.
            if (mapModel.getTravelMode().equals("transit")) {

                List<Step> stepList = direction.getRouteList().get(0).getLegList().get(0).getStepList();

                for (PolylineOptions options : DirectionConverter.createTransitPolyline(getContext(), stepList, lineWidth, Color.RED, lineWidth, Color.BLUE))
                    routeLines.add(map.addPolyline(options));

            } else {

                List<LatLng> pathList = direction.getRouteList().get(0).getOverviewPolyline().getPointList();
                routeLines.add(map.addPolyline(DirectionConverter.createPolyline(getContext(), (ArrayList<LatLng>) pathList, lineWidth, Color.RED)));
            }


        } catch (Exception e) {

            Log.e(logTag, "Exception when trying to build a route: " + e.toString());

        }
    }


    @Override
    public void onInfoWindowClick(Marker marker) {


        if (marker.getTag() instanceof Integer) {

            int idx = (int) marker.getTag();
            onBubbleTapped(idx);

        }

    }

    @SuppressLint("MissingPermission")
    @Override
    public void onMapReady(GoogleMap googleMap) {

        map = googleMap;
        // Clearing here removes anything left on the map object before the markers are added
        // again.
        map.clear();

        // setMyLocationEnabled needs location permission, so it is called only after
        // allPermissionsGranted has set the flag.
        if(permissionGranted)
            map.setMyLocationEnabled(mapModel.isMyLocationShown());

        setLocationChangeListener();

        map.getUiSettings().setZoomControlsEnabled(true);

        map.setTrafficEnabled(false);
        map.setOnMarkerDragListener(this);
        map.setOnMarkerClickListener(this);

        // Map type strings other than these three leave the map's default type.
        if (mapModel.getMapType().equals("STANDARD")) {

            map.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        } else if (mapModel.getMapType().equals("SATELLITE")) {

            map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);

        } else if (mapModel.getMapType().equals("HYBRID")) {

            map.setMapType(GoogleMap.MAP_TYPE_HYBRID);

        }

        int markerCount = mapModel.getMarkerCount();

        for (int i = 0; i < markerCount; i++) {

            boolean draggable = mapModel.isMarkerDraggable(i);
            String label = mapModel.getMarkerTitle(i);
            double latitude = mapModel.getMarkerLatitude(i);
            double longitude = mapModel.getMarkerLongitude(i);
            LatLng place = new LatLng(latitude, longitude);

            Marker marker = map.addMarker(new MarkerOptions().position(place).title(label).icon(this.createMarkerIcon(mapModel.getMarkerColor(i))).draggable(draggable));
            // The tag is the model index that each marker handler uses to read the title, keys and
            // style back from the model.
            marker.setTag(i);

            Object data = mapModel.getMarkerData(i);
            markerData.put(marker, data);
        }

        mapView.invalidate();

        // Clearing both points makes fitCamera fall back to the marker's own position when there
        // is only one marker.
        focusLocation = null;
        fallbackLocation = null;
        pathPoints.clear();

        if (mapModel.hasPath()) {

            Route2 gpsPath = mapModel.getPath();

            // Missing or empty paths draw nothing; otherwise the model's points are drawn as one
            // red line at width 2.
            if (gpsPath != null && !gpsPath.getPoints().isEmpty()) {

                List<LatLng> path = new ArrayList<LatLng>();
                List<GeoPoint> points = gpsPath.getPoints();

                for (int i = 0; i < points.size(); i++) {

                    GeoPoint gpsPoint = points.get(i);
                    LatLng mapPoint = new LatLng(gpsPoint.getLatitude(), gpsPoint.getLongitude());
                    path.add(mapPoint);
                }
                map.addPolyline(DirectionConverter.createPolyline(getContext(), (ArrayList<LatLng>) path, lineWidth, Color.RED));

            }
        }

        // Runs after all markers are added so the bounds include them; a location fix arriving
        // later adds its marker and frames again.
        fitCamera(map);

        // Info window listeners are set last, once every marker exists.
        map.setOnInfoWindowClickListener(this);
        map.setInfoWindowAdapter(this);
    }

    @Override
    public boolean onMarkerClick(Marker marker) {

        if (marker.getTag() instanceof Integer) {
            int idx = (int) marker.getTag();

            // The marker title is sent as the answer value, with the event type chosen per marker.
            AnswerRecord answerRecord = new AnswerRecord(mapModel.getAnswerKey(idx), mapModel.getClientKey(idx), mapModel.getMarkerTitle(idx));
            mapCallback.onAction(createEvent(mapModel.getEventType(idx),answerRecord));
        }

        // Returning false keeps the map's default reaction, which moves the camera to the marker
        // and opens its info window.
        return false;
    }

    @Override
    public void onMarkerDrag(Marker marker) {

    }

    @Override
    public void onMarkerDragStart(Marker marker) {

    }

    @Override
    public void onMarkerDragEnd(Marker marker) {

        if (marker.getTag() instanceof Integer) {

            int idx = (int) marker.getTag();

            // A drop on a locked marker is not reported.
            if (mapModel.isMarkerLocked(idx))
                return;

            Locale locale = Locale.US;
            // Locale.US forces a dot as the decimal mark whatever the device locale. Example:
            // 52.52 and 13.405 with separator "," give "52.5200000,13.4050000".
            String value = String.format(locale, "%.7f", marker.getPosition().latitude) + mapModel.getCoordinateSeparator(idx) + String.format(locale, "%.7f", marker.getPosition().longitude);

            AnswerRecord answerRecord = new AnswerRecord(mapModel.getAnswerKey(idx), mapModel.getClientKey(idx), value);
            mapCallback.onAction(createEvent(mapModel.getEventType(idx), answerRecord));
        }
    }
    

    @Override
    public void permissionsDenied(String[] deniedPermissions) {
        permissionGranted = false;
        rebuildMap();
    }





    @Override
    public void refreshView() {


    }


    @Override
    public Object getEventData() {
        return null;
    }

    @Override
    public boolean canNavigate(boolean forward) {
        return true;
    }

    @Override
    public void setFlag(boolean gpsEnabled) {

        Log.i(logTag, " onGpsEnabled "+gpsEnabled);

        // Turning GPS on arms the location listener again so the first fix is added and framed.
        if(gpsEnabled)
            setLocationChangeListener();
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public void applyUpdates() {

    }

    @Override
    public void beginUpdates() {

    }

    @Override
    public void reloadContent() {
        // Rebuilds the whole layout and requests the map again.
        rebuildMap();
    }

    @Override
    public boolean isInteractive() {
        return false;
    }

    public void onBubbleTapped(int idx) {

        StringBuilder s = new StringBuilder();
        s.append("onTapBubble: idx=").append(idx);

        // A negative index sends nothing; otherwise the marker title is sent as the result, using
        // the model's result mode.
        if (idx >= 0) {

            AnswerRecord answerRecord = new AnswerRecord(mapModel.getAnswerKey(idx), mapModel.getClientKey(idx), mapModel.getMarkerTitle(idx));
            mapCallback.onResult(answerRecord, mapModel.getResultMode());
        }

    }

    @Override
    public void onVisibilityChanged(boolean visible) {

    }
}
