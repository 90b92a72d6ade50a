package directions;

import java.util.Hashtable;

/**
 * Reads one route of a directions answer, as the JSON parser gives it (objects and arrays as
 * Hashtables, arrays keyed "0", "1", ...), in the directions-service layout: "summary",
 * "copyrights", "warnings" (array of text), "overview_polyline" {"points"} and "legs", each with
 * "distance" {"value" in metres} and "steps" ("distance", "duration" {"value" in seconds},
 * "html_instructions", "start_location" {"lat", "lng"}).
 */
public final class RouteParser {

    private RouteParser() {
    }

    public static Route2 parseRoute(Object json) {
        Hashtable route = (Hashtable) json;
        Route2 result = new Route2();
        result.setSummary(text(route.get("summary")));
        result.setCopyrights(text(route.get("copyrights")));
        Hashtable warnings = (Hashtable) route.get("warnings");
        StringBuilder warningText = new StringBuilder();
        for (int i = 0; warnings != null && i < warnings.size(); i++) {
            if (i > 0) {
                warningText.append('\n');
            }
            warningText.append(text(warnings.get(String.valueOf(i))));
        }
        result.setWarnings(warningText.toString());
        Hashtable overview = (Hashtable) route.get("overview_polyline");
        if (overview != null && overview.get("points") != null) {
            String points = text(overview.get("points"));
            result.setEncodedPolyline(points);
            result.addEncodedPoints(points);
        }
        int distance = 0;
        Hashtable legs = (Hashtable) route.get("legs");
        for (int l = 0; legs != null && l < legs.size(); l++) {
            Hashtable leg = (Hashtable) legs.get(String.valueOf(l));
            distance += (int) number(leg.get("distance"));
            Hashtable steps = (Hashtable) leg.get("steps");
            for (int s = 0; steps != null && s < steps.size(); s++) {
                Hashtable step = (Hashtable) steps.get(String.valueOf(s));
                RouteStep routeStep = new RouteStep();
                routeStep.setDistance(number(step.get("distance")));
                routeStep.setDuration((int) number(step.get("duration")));
                routeStep.setInstruction(text(step.get("html_instructions")));
                Hashtable start = (Hashtable) step.get("start_location");
                if (start != null) {
                    routeStep.setLocation(new GeoPoint(number(start.get("lat")), number(start.get("lng"))));
                }
                result.addStep(routeStep);
            }
        }
        result.setDistance(distance);
        return result;
    }

    private static String text(Object value) {
        return value == null ? "" : value.toString();
    }

    /** A number, or the "value" of an object holding one; 0 when missing. */
    private static double number(Object value) {
        if (value instanceof Hashtable) {
            value = ((Hashtable) value).get("value");
        }
        return value instanceof Number ? ((Number) value).doubleValue() : 0;
    }
}
