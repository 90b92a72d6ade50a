/*
 * Holds one leg's location, distance, duration and instruction, set through setters. copy returns
 * a new step with the same values; its GeoPoint is the same shared reference, not a duplicate.
 */
package directions;

/**
 * A single leg of a route
 */
public class RouteStep {
	
    private GeoPoint location;
    private double distance;
    private int duration;
    private String instruction;

    public RouteStep copy() {
        final RouteStep stp = new RouteStep();
        stp.location = location;
        stp.instruction = instruction;
        stp.duration = duration;
        stp.distance = distance;
        return stp;
    }

    public void setDistance(final double distance) {
        this.distance = distance;
    }
    
    public void setInstruction(final String instruction) {
        this.instruction = instruction;
    }

    public void setDuration(final int duration) {
        this.duration = duration;
    }
    
    public void setLocation(final GeoPoint point) {
    	this.location = point;
    }

}
