/* Stand-in for the googledirection library (not served): only the members this app calls, written from its callers. */
package com.akexorcist.googledirection.model;

import java.util.List;

/** A directions answer: its routes, best first. */
public class Direction {
    private final List<Route> routeList;

    public Direction(List<Route> routeList) {
        this.routeList = routeList;
    }

    public List<Route> getRouteList() { return routeList; }
}
