/* Stand-in for the googledirection library (not served): only the members this app calls, written from its callers. */
package com.akexorcist.googledirection.model;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

public class Polyline {
    private final ArrayList<LatLng> pointList;

    public Polyline(ArrayList<LatLng> pointList) {
        this.pointList = pointList;
    }

    public ArrayList<LatLng> getPointList() { return pointList; }
}
