/* Stand-in for the googledirection library (not served): only the members this app calls, written from its callers. */
package com.akexorcist.googledirection.util;

import android.content.Context;

import com.akexorcist.googledirection.model.Step;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/** Turns points and steps into map polylines. */
public final class DirectionConverter {
    private DirectionConverter() {
    }

    public static PolylineOptions createPolyline(Context context, ArrayList<LatLng> points, int width, int color) {
        float density = context.getResources().getDisplayMetrics().density;
        return new PolylineOptions().addAll(points).width(width * density).color(color);
    }

    /** One polyline per step: transit steps in the transit width and colour, the others walking. */
    public static ArrayList<PolylineOptions> createTransitPolyline(Context context, List<Step> steps, int transitWidth, int transitColor, int walkingWidth, int walkingColor) {
        ArrayList<PolylineOptions> result = new ArrayList<PolylineOptions>();
        for (Step step : steps) {
            boolean transit = "TRANSIT".equalsIgnoreCase(step.getTravelMode());
            result.add(createPolyline(context, step.getPolyline().getPointList(),
                    transit ? transitWidth : walkingWidth, transit ? transitColor : walkingColor));
        }
        return result;
    }
}
