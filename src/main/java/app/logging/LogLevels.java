package app.logging;

/**
 * Names of the logging levels
 */
public final class LogLevels {
	/**
	 * OFF is index 0 and DEBUG is index 4.
	 */
	public static final String[] LEVEL_NAMES = {
		"OFF",
		"ERROR",
		"WARN",
		"INFO",
		"DEBUG",
		};
}
