/* Stand-in for the googledirection library (not served): only the members this app calls, written from its callers. */
package com.akexorcist.googledirection.model;

/** One step of a leg: its line and how it is travelled ("WALKING", "TRANSIT", ...). */
public class Step {
    private final Polyline polyline;
    private final String travelMode;

    public Step(Polyline polyline, String travelMode) {
        this.polyline = polyline;
        this.travelMode = travelMode;
    }

    public Polyline getPolyline() { return polyline; }
    public String getTravelMode() { return travelMode; }
}
