/*
 * Holds the map screen's route options, parsed from one ';'-separated text, with defaults of no
 * route, map type "STANDARD", inactive and travel mode "driving".
 */
package routing;

import app.util.TokenUtil;

public class RouteOptions {

	private boolean active = false;
	private boolean routeEnabled = false;
	private String mapType = "STANDARD";
	private String travelMode = "driving";

	public String getMapType() {
		return this.mapType;
	}

	public String getTravelMode() {
		return this.travelMode;
	}

	public boolean isActive() {
		return active;
	}

	public boolean isRouteEnabled() {
		return routeEnabled;
	}

	/**
	 * Parses a ';'-separated text: route flag ("ROUTE"), map type,
	 * active flag ("ACTIVE") and travel mode. Missing parts get their defaults.
	 */
	public void parse(String answerText) throws Exception {
		String[] tokens = TokenUtil.split(answerText, ";");

		// An empty split returns early and keeps the earlier values instead of resetting them to
		// defaults.
		if (tokens.length == 0) {
			return;
		}
		if (tokens.length >= 1) {
			// Flags compare exactly and case-sensitively: "ROUTE;SATELLITE" enables the route,
			// sets SATELLITE and resets active and travel mode to their defaults.
			routeEnabled = tokens[0].equals("ROUTE");
		} else {
			routeEnabled = false;
		}
		if (tokens.length >= 2) {
			mapType = tokens[1];
		} else {
			mapType = "STANDARD";
		}
		if (tokens.length >= 3) {
			active = tokens[2].equals("ACTIVE");
		} else {
			active = false;
		}
		if (tokens.length >= 4) {
			travelMode = tokens[3];
		} else {
			travelMode = "driving";
		}
	}
}
