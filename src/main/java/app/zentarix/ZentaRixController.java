package app.zentarix;

import app.error.ProtocolException;
import app.events3.ActionCallback;
import app.manager.AppSettings;
import app.manager.ManagerFactory;
import app.text2.TextCodec;
import transfer.TransferChannel;
import settings.StorageSettings;
import sync.SyncManager;

/**
 * Manages the status of ZentaRix for the network and runtime
 * environment settings.
 * 
 * This represents the functionality for controlling some aspects of
 * synchronization on the client side, such as violation of minimum QoS
 * requirements (transfer rates, signal level) and missing network connection.
 * It also provides the TransferListener implementation for measuring transfer rates.
 */

public class ZentaRixController implements TransferListener, QoSEventListener {

	private final TransferChannel transfer;
	private final StorageSettings network;
	private final TextCodec messages;

	private final AppSettings settings;
	private UploadRateMonitor uploadMonitor; 
	private DownloadRateMonitor downloadMonitor;

	private boolean uploadActive = false;
	private boolean downloadActive = false;
	private ProtocolException error = null;
	private String errorMessage = null;
	private ActionCallback taskPool;

	public ZentaRixController(final ManagerFactory mf) {
		this.transfer = mf.getPlatform().getHttpConnection();
		this.network = mf.getPlatform().getNetworkInfo();
		this.messages = mf.getResourceProvider();
		this.settings = mf.getOptionStore();
		mf.getPlatform().getSession();
		this.taskPool = mf.getConfig().getCallback();
	}
	
	/**
	 * Clears the active flags before dropping the monitors, so later byte counts are no longer
	 * forwarded. The stored error is kept; stop() clears it as well.
	 */
	private void reset() {
		uploadActive = false;
		downloadActive = false;

		if(uploadMonitor != null) {
			uploadMonitor.stop();
			uploadMonitor = null;
		}
		if(downloadMonitor != null) {
			downloadMonitor.stop();
			downloadMonitor = null;
		}
	}

	// QoS Rate measurement

	@Override
	public void addUploadBytes(final int bytes) {
		// uploadActive is set only by start(), and only when a positive upload rate created a
		// monitor.
		if(uploadActive) {
			uploadMonitor.addBytes(bytes);
		}
	}

	@Override
	public void addDownloadBytes(final int bytes) {
		if(downloadActive) {
			downloadMonitor.addBytes(bytes);
		}
	}
	
	// event processor for the statemachine
	
	@Override
	public synchronized void onEvent(final byte event, final Object[] data) {
		// Codes 1 and 2 are ticks from the monitors' PeriodicTickers, 3 and 4 come from
		// abortNoNetwork and checkSignal, and 7 and 8 are rate violations. synchronized so ticker
		// threads and callers don't interleave error updates.
		switch(event) {
		case 3: // network check
			// Only records the error and does not cancel the transfer; the caller reads it through
			// getError.
			if(network != null && network.isEnabled() && !network.isConnected()) {
				final String message = SyncManager.withDetail("Synchronization aborted by ZentaRix: No network connection available", transfer.getUserAgent());
				error = new ProtocolException((short) 74, message, (byte) 1);
				errorMessage = messages.strip("sync-no-network");
			}
			break;
		case 1: // upload rate tick
			if(uploadMonitor != null) {
				uploadMonitor.sample();
			}
			break;
		case 2: // download rate tick
			if(downloadMonitor != null) {
				downloadMonitor.sample();
			}
			break;
		case 4: // signal level check
			if(network != null && network.isWritable()) {
				final byte currentSignalLevel = network.getSignalLevel();
				final int requiredSignalLevel = settings.getMinSignalLevel();
				// Only levels 0 to 4 are compared; -1 or any other value skips the check.
				if(currentSignalLevel != -1 && (currentSignalLevel >= 0 && currentSignalLevel <= 4)) {
					// network supports signal levels
					if(currentSignalLevel < requiredSignalLevel) {
						final String message = SyncManager.withDetail("ZentaRix signal level violation ", "The current signal level of " + currentSignalLevel + " is below the ZentaRix min. required signal level of " + requiredSignalLevel);
						error = new ProtocolException((short) 142, message, (byte) 1);
						errorMessage = messages.strip("sync-qos-min-signallevel-violation");
					}
				}
			}
			break;
		case 7: // minimum upload rate violated
		case 8: { // minimum download rate violated
			// Set by the rate monitors: [0] is the measured average in kB/s, [1] is the limit it
			// was compared with.
			final Float rate = (Float)data[0];
			final Float rateLimit = (Float)data[1];
			if(event == 7) {
				final String message = SyncManager.withDetail("ZentaRix upload rate violation", "The current average upload rate of " + rate + " kB/s is lower than the defined ZentaRix min. upload rate of " + rateLimit + " kB/s.");
				error = new ProtocolException((short) 142, message, (byte) 1);
				errorMessage = messages.strip("sync-qos-min-uploadrate-violation");
				// Stops that monitor's ticker so no more samples are taken after the violation.
				uploadMonitor.stop();
			} else if(event == 8) {
				final String message = SyncManager.withDetail("ZentaRix download rate violation", "The current average download rate of " + rate + " kB/s is lower than the defined ZentaRix min. download rate of " + rateLimit + " kB/s.");
				error = new ProtocolException((short) 142, message, (byte) 1);
				errorMessage = messages.strip("sync-qos-min-downloadrate-violation");
				downloadMonitor.stop();
			}
			// Cancels the transfer for both upload and download violations, after the error has
			// been stored.
			transfer.cancel();
			break;
		}
		} // endswitch
	}

	/**
	 * Unlike halt(), this also clears the last error and its message.
	 */
	public void stop() {
		reset();
		error = null;
		errorMessage = null;
	}
	
	public void abortNoNetwork() {
		onEvent((byte) 3, null);
	}
	
	public void checkSignal() {
		onEvent((byte) 4, null);
	}
	
	public String getErrorMessage() {
		return errorMessage;
	}
	
	public ProtocolException getError() {
		return error;
	}
	
	/**
	 * Initialize the controller FSM with the given values.
	 * @param totalSize Total outgoing transfer size.
	 * @param minUploadRate The minimum upload rate.
	 * @param minDownloadRate The minimum download rate.
	 */
	public void start(final int totalSize, final float minUploadRate, final float minDownloadRate, final byte threshold) {
		
		// Clears old monitors and any earlier error before new ones are created.
		stop();
		
		if(minUploadRate > 0) {
			uploadActive = true;
			// Checks every 5 seconds; threshold becomes the upload tolerance percentage.
			uploadMonitor = new UploadRateMonitor(taskPool, this, totalSize, minUploadRate, 5, threshold);
		}
		if(minDownloadRate > 0) {
			downloadActive = true;
			downloadMonitor = new DownloadRateMonitor(taskPool, this, minDownloadRate, 5);
		}
	}
	
	public void stopUploadMonitor(final int phaseId) {
		// Only phase 6 drops the upload monitor; other phase ids are ignored.
		if(phaseId == 6) {
			uploadActive = false;
			if(uploadMonitor != null) {
				uploadMonitor.stop();
				uploadMonitor = null;
			}
		}		
	}

	/**
	 * Keeps error and errorMessage, so the cause can still be read after halting.
	 */
	public void halt() {
		reset();
	}
}
