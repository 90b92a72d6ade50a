/*
 * Checks a download's average rate against a fixed minimum, without the upload monitor's lowering
 * of the limit.
 */
package app.zentarix;

import app.events3.ActionCallback;

public class DownloadRateMonitor extends RateMonitor {
	public DownloadRateMonitor(final ActionCallback taskPool, final QoSEventListener listener, final float minDownloadRate, final int checkPeriod) {
		// event 2: download rate tick
		super(taskPool, listener, minDownloadRate, checkPeriod, (byte) 2);
	}

	@Override
	public void checkRate(final float value) {
		// The base class increments sampleCount after each check, so the first two samples never
		// report.
		if(sampleCount > 1 && value < rateLimit) {
			Object[] data = new Object[2];
			data[0] = new Float(value);
			data[1] = new Float(rateLimit);
			// event 8: minimum download rate violated
			listener.onEvent((byte) 8, data);
		}
	}
}
