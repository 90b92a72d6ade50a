/*
 * Adds to the border lookups a queued flag and id arrays per priority, running, paused and status
 * values per slot, and a run check that takes a slot and an id array.
 */
package app.model4;

/**
 *
 * Combined task scheduling source.
 */
public interface TaskScheduler extends BleReadCallback {
    boolean isQueued(byte priority);

    boolean isRunning(int slot);

    byte getStatus(int slot);

    int[] getIds(byte priority);

    boolean isPaused(int slot);

    boolean canRun(int slot, int[] ids);
}
