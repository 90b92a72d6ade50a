package app.util;

/**
 * Both methods have empty bodies, so calling them has no effect.
 */
public class NoOps {
	public final static void doNothing() {
	// intentionally empty
	}
	public final static void doNothingElse() {
	// intentionally empty
	}
}
