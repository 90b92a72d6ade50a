/*
 * Holds a latitude/longitude pair that can also be empty, with both values null. A coordinate can
 * be parsed from a "lat:lon" string, reporting malformed numbers to an optional error log, or
 * built directly, and toString writes back the same colon-separated form or "" when empty.
 */
package gps;

import app.events3.ErrorLog;
import app.error.ProtocolException;
import app.util.StringUtil;

public class GpsCoordinate{

    private Double latitude;
    private Double longitude;

    /**
     * Only a string with exactly one colon is parsed. Any other shape leaves both values null
     * without logging, while a non-numeric part nulls both values and reports protocol error 290
     * if an error log was given.
     */
    public GpsCoordinate(String fixString, ErrorLog errorLog){
        String[] coords = fixString.split(":");
        if (coords != null && coords.length == 2)
            try {
                this.latitude = Double.valueOf(coords[0]);
                this.longitude = Double.valueOf(coords[1]);
            } catch (NumberFormatException ex) {
                this.latitude = null;
                this.longitude = null;
                if (errorLog!=null)
                    errorLog.handleException(new ProtocolException((short) 290, "Invalid GPS Coordinaate format: "+fixString, (byte) 2));
            }
    }

    /**
     * Call only when isEmpty() is false; unboxing a null field here throws NullPointerException.
     */
    public double getLatitude(){

        return latitude;
    }

    public double getLongitude(){

        return longitude;
    }

    /**
     * Empty exactly when either value is null, because toString then returns "".
     */
    public boolean isEmpty() {
        return StringUtil.isBlank(toString());
    }

    @Override
    public String toString(){
        if (latitude == null || longitude == null)
            return "";
        return Double.toString(latitude) + ":" + Double.toString(longitude);
    }

    public GpsCoordinate() {
       this.latitude = null;
        this.longitude = null;
    }

    public GpsCoordinate(Double latitude,Double longitude){
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
