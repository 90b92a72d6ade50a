package app.bluetooth.model;

import android.os.ParcelUuid;

import java.util.ArrayList;
import java.util.List;

/**
 * The service UUIDs a BLE advertisement (scan record) lists. The record is a run of
 * [length][type][data] structures; types 0x02-0x07 carry 16-, 32- and 128-bit service UUIDs.
 */
public class DayCellView {

    private final List<ParcelUuid> serviceUuids = new ArrayList<>();

    public static DayCellView parse(byte[] scanRecord) {
        DayCellView record = new DayCellView();
        int pos = 0;
        while (scanRecord != null && pos < scanRecord.length) {
            int length = scanRecord[pos++] & 0xFF;
            if (length == 0 || pos + length > scanRecord.length) {
                break;
            }
            int type = scanRecord[pos] & 0xFF;
            int size = type == 0x02 || type == 0x03 ? 2 : type == 0x04 || type == 0x05 ? 4 : type == 0x06 || type == 0x07 ? 16 : 0;
            for (int i = pos + 1; size > 0 && i + size <= pos + length; i += size) {
                byte[] uuid = new byte[size];
                System.arraycopy(scanRecord, i, uuid, 0, size);
                record.serviceUuids.add(BluetoothUuids.fromBytes(uuid));
            }
            pos += length;
        }
        return record;
    }

    public List<ParcelUuid> getServiceUuids() {
        return serviceUuids;
    }
}
