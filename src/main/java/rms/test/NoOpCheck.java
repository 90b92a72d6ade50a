/*
 * Supplies a check whose run takes a transfer channel and sync manager and does nothing.
 */
package rms.test;

import transfer.TransferChannel;
import sync.SyncManager;

public class NoOpCheck {
  public void run(TransferChannel service, SyncManager syncManager) throws Exception {
  }
}
