package app.zentarix;

import app.events3.Task;

/**
 * Periodically sends an event to the listener until stopped.
 */

public class PeriodicTicker implements Task {
	private final QoSEventListener listener;
	private int tickCount = 0;
	private final int intervalTicks;
	/**
	 * volatile so a stop() from another thread is seen by the loop on its next pass.
	 */
	private volatile boolean running = true;
	private final byte eventType;
	
	public PeriodicTicker(final QoSEventListener listener, int checkIntervalSecs, final byte eventType) {
		this.listener = listener;
		
		// the loop has a resolution of 250 ms.
		// scale the interval accordingly based on the input value (which is in seconds).
		this.intervalTicks = (checkIntervalSecs * 1000) / 250;
		this.eventType = eventType;
	}

	public void stop() {
		running = false;
	}

	@Override
	public void run() {
		while(running) {
			// Skipping tick 0 sends the first event one full interval after start, not
			// immediately.
			if(tickCount != 0 && tickCount % intervalTicks == 0) {
				listener.onEvent(eventType, null);
			}
			++tickCount;
			try {
				Thread.sleep(250L);
			} catch(InterruptedException e) {
				// An interrupt ends the loop just as stop() does.
				running = false;
			}
		}		
	}
	
}
