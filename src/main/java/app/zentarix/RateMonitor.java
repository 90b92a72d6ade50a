package app.zentarix;

import app.events3.ActionCallback;

import java.util.Vector;

/**
 * Base for upload and download monitoring: bytes are counted, a PeriodicTicker posts a tick event,
 * the listener calls sample(), and the subclass judges the rate.
 */
public abstract class RateMonitor {
	protected volatile int pendingBytes;
	protected Vector samples;
	protected float rateLimit;
	protected boolean active;
	protected int sampleCount;
	protected long elapsedMillis;
	protected long lastTimeMillis;
	protected int lastBytes;
	protected QoSEventListener listener;
	protected volatile PeriodicTicker ticker;
	private final int interval;
	private final byte eventType;
	private final ActionCallback executor;
	
	public RateMonitor(final ActionCallback taskPool, final QoSEventListener listener, final float rateLimit, final int interval, final byte eventType) {
		this.executor = taskPool;
		this.listener = listener;
		pendingBytes = 0;
		samples = new Vector();
		this.rateLimit = rateLimit;
		active = false;
		sampleCount = 0;
		elapsedMillis = 0;
		lastTimeMillis = 0;
		lastBytes = 0;
		this.interval = interval;
		this.eventType = eventType;
	}
	
	
	/**
	 * Adds the number of transferred bytes and starts the monitor on the
	 * first non-empty transfer.
	 */
	public void addBytes(final int numBytes) {
		
		// Only the first positive count starts the monitor; zero or negative counts never start
		// it.
		if(!active && pendingBytes == 0 && numBytes > 0) {
			start();
			lastTimeMillis = System.currentTimeMillis();
			lastBytes = numBytes;
		}
		
		// A running total since start that is never reset here, so every sample measures the
		// cumulative average.
		pendingBytes += numBytes;
	}
	

	public void stop()  {
		active = false;
		
		if(ticker != null) {
			ticker.stop();
			ticker = null;
		}
	}
	
	/**
	 * Computes the average rate of all bytes so far over the elapsed time and
	 * lets the subclass check it against the rate limit.
	 */
	public void sample() {
		// A rate limit of 0 turns sampling off.
		if(active && rateLimit != 0) {
			final long now = System.currentTimeMillis();
			final long elapsed = (now - lastTimeMillis);
			lastBytes = pendingBytes;
			lastTimeMillis = now;
			elapsedMillis += elapsed;
			// elapsedMillis adds up every interval, so this is total bytes over total time since
			// start.
			final float avgRate = computeRate(pendingBytes, elapsedMillis);
			checkRate(avgRate);
			// Incremented after the check, so checkRate sees how many samples came before it.
			++sampleCount;
		}
	}

	public void start() {
		if(!active) {
			active = true;
			lastTimeMillis = System.currentTimeMillis();
			lastBytes = 0;
			ticker = new PeriodicTicker(listener, interval, eventType);
			// The ticker loops on the executor until stop() is called.
			executor.accept(ticker);
		}
	}

	/**
	 * Returns the rate in kB/s for the given bytes and milliseconds.
	 */
	protected float computeRate(final long bytes, final long millis) {
		// Example: 10240 bytes in 2000 ms gives 5.12 bytes/ms, times 1000 is 5120 B/s, divided by
		// 1024 is 5.0 kB/s.
		return (float)bytes / millis * 1000F / 1024F;
	}
	
	public abstract void checkRate(final float avgRate);
	
}
