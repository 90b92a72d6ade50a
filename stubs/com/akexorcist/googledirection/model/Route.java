/* Stand-in for the googledirection library (not served): only the members this app calls, written from its callers. */
package com.akexorcist.googledirection.model;

import java.util.List;

public class Route {
    private final List<Leg> legList;
    private final Polyline overviewPolyline;

    public Route(List<Leg> legList, Polyline overviewPolyline) {
        this.legList = legList;
        this.overviewPolyline = overviewPolyline;
    }

    public List<Leg> getLegList() { return legList; }
    public Polyline getOverviewPolyline() { return overviewPolyline; }
}
