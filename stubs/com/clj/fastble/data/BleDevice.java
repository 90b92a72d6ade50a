/* Stand-in for the FastBle library (not served), over android.bluetooth: only the members this app calls, written from its callers. */
package com.clj.fastble.data;

import android.bluetooth.BluetoothDevice;

/** A device seen in a scan: the platform device, its signal and its advertising record. */
public class BleDevice {
    private final BluetoothDevice device;
    private final int rssi;
    private final byte[] scanRecord;
    private final long timestamp;

    public BleDevice(BluetoothDevice device, int rssi, byte[] scanRecord, long timestamp) {
        this.device = device;
        this.rssi = rssi;
        this.scanRecord = scanRecord;
        this.timestamp = timestamp;
    }

    public BluetoothDevice getDevice() { return device; }
    public String getMac() { return device.getAddress(); }

    @android.annotation.SuppressLint("MissingPermission")
    public String getName() { return device.getName(); }

    public int getRssi() { return rssi; }
    public byte[] getScanRecord() { return scanRecord; }
    public long getTimestamp() { return timestamp; }
}
