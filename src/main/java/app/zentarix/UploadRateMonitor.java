package app.zentarix;

import app.events3.ActionCallback;

public class UploadRateMonitor extends RateMonitor {

	private final int totalBytes;
	private final byte tolerancePercent;

	public UploadRateMonitor(final ActionCallback taskPool, final QoSEventListener listener, final int totalOutgoingBytes, final float minUploadRate, final int checkPeriod, final byte tolerance) {
		// event 1: upload rate tick
		super(taskPool, listener, minUploadRate, checkPeriod, (byte) 1);
		totalBytes = totalOutgoingBytes;
		tolerancePercent = tolerance;
	}

	@Override
	public void checkRate(final float avgRate) {
		float limit = rateLimit;
		// pendingBytes is the running total, so this is the share of totalBytes sent so far.
		final float percentageSent = ((float)pendingBytes * 100F) / (float)totalBytes;
		
		// once more than tolerancePercent of the data is sent, lower the limit
		// by the percentage sent beyond it.
		if(percentageSent - tolerancePercent > 0) {
			// Example: tolerance 80 and 90% sent lowers a 10 kB/s limit by 10%, to 9 kB/s.
			limit = limit * (1F-((percentageSent - tolerancePercent) / 100F));
		}

		if(sampleCount > 1) {
			// only check after two rounds of sampling have passed.
			if(avgRate < limit) {
				final Object[] data = new Object[2];
				data[0] = new Float(avgRate);
				// Reports the adjusted limit, not the configured rateLimit.
				data[1] = new Float(limit);
				// event 7: minimum upload rate violated
				listener.onEvent((byte) 7, data);
			}
		}		
	}
	

}
