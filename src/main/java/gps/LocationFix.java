/*
 * Copies the fields of an Android Location that are kept for a buffered fix: position, accuracy,
 * fix time and the first character of the provider name. The fix can be turned into a small
 * Hashtable, a time key or a readable text line.
 */
package gps;

import android.location.Location;

import java.util.Hashtable;

public class LocationFix {

    private double latitude = 0.0;
    private double longitude = 0.0;
    private float accuracy = 0.0f;
    private char providerCode = ' ';
    private long time;

    /**
     * A null location leaves the zero defaults and a blank provider code, which toString reports
     * as "n/a".
     */
    public LocationFix(Location location){
        if (location == null)
            return;
        this.latitude =  location.getLatitude();
        this.longitude = location.getLongitude();
        // For example, "gps" is stored as 'g' and "network" as 'n'; toMap later upper-cases this
        // to "G" or "N".
        this.providerCode = location.getProvider().charAt(0);
        this.accuracy = location.getAccuracy();
        this.time = location.getTime();
    }

    public Hashtable toMap() {
        Hashtable result = new Hashtable();
        StringBuffer buf = new StringBuffer();
        buf.append(providerCode);

        result.put("lt", new Double(latitude));
        result.put("lg", new Double(longitude));
        result.put("ac", new Double(accuracy));
        result.put("s", buf.toString().toUpperCase());
        return result;
    }

    public String timeString(){
       return new Long(time).toString();
    }

    @Override
    public String toString() {
        if (this.providerCode == ' ')
            return "n/a";
        return this.providerCode + ": " + latitude + ", " + longitude + ", " + time + ", " + accuracy;
    }
}
