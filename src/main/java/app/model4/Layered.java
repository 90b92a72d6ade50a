package app.model4;

import app.model2.Color2;
import directions.Route2;

public interface Layered {
    Object getMapType();
    int getMarkerColor(int index);
    int getMarkerCount();
    Object getMarkerData(int index);
    double getMarkerLatitude(int index);
    double getMarkerLongitude(int index);
    Color2 getMarkerStyle(int index);
    String getMarkerTitle(int index);
    Route2 getPath();
    Object getTravelMode();
    boolean hasPath();
    boolean isMarkerDraggable(int index);
    boolean isMarkerLocked(int index);
    boolean isMyLocationShown();
}
