package app.transport;

/**
 * A configuration setting for a protocol with its name, priority and
 * enabled flag.
 */

public class ProtocolSetting {
	private final String name;
	private final int priority;
	private final boolean enabled;
	
	/**
	 * All three values are final with no setters, so a changed setting needs a new instance.
	 */
	public ProtocolSetting(final String name, final int priority, final boolean enabled) {
		this.name = name;
		this.priority = priority;
		this.enabled = enabled;
	}
	
	/**
	 * Returns the priority of this protocol.
	 */
	public int getPriority() {
		return priority;
	}
	
	/**
	 * Returns the protocol name to which this setting applies.
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * Returns if this setting is enabled/disabled.
	 */
	public boolean isEnabled() {
		return enabled;
	}
}
