/*
 * Turns little-endian UUID bytes into full 128-bit UUIDs, placing short 16- and 32-bit forms into
 * the upper 32 bits of the base UUID.
 */
package app.bluetooth.model;

import android.os.ParcelUuid;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

public class BluetoothUuids {
   static final ParcelUuid baseUuid = ParcelUuid.fromString("00000000-0000-1000-8000-00805F9B34FB");

   // Expands a 16-bit, 32-bit or 128-bit little-endian UUID into a full UUID based on baseUuid.
   static ParcelUuid fromBytes(byte[] uuidBytes) {
      if (uuidBytes == null) {
         throw new IllegalArgumentException("uuidBytes cannot be null");
      } else {
         int length = uuidBytes.length;
         // Any length other than 2, 4 or 16 is rejected, including an empty array.
         if (length != 2 && length != 4 && length != 16) {
            throw new IllegalArgumentException("uuidBytes length invalid - " + length);
         } else if (length == 16) {
            ByteBuffer uuidByteBuffer = ByteBuffer.wrap(uuidBytes).order(ByteOrder.LITTLE_ENDIAN);
            // In little-endian order the last eight bytes hold the most significant half, so they
            // are read at offset 8 and the first eight at offset 0.
            long mostSignificantBits = uuidByteBuffer.getLong(8);
            long leastSignificantBits = uuidByteBuffer.getLong(0);
            return new ParcelUuid(new UUID(mostSignificantBits, leastSignificantBits));
         } else {
            long shortUuid;
            if (length == 2) {
               // Bytes are assembled low byte first, e.g. {0x0D, 0x18} gives 0x180D.
               shortUuid = (long)(uuidBytes[0] & 255) + ((long)(uuidBytes[1] & 255) << 8);
            } else {
               shortUuid = (long)(uuidBytes[0] & 255) + ((long)(uuidBytes[1] & 255) << 8) + ((long)(uuidBytes[2] & 255) << 16) + ((long)(uuidBytes[3] & 255) << 24);
            }

            // The base's top 32 bits are zero, so adding the value shifted by 32 cannot carry;
            // 0x180D yields 0000180D-0000-1000-8000-00805F9B34FB.
            long msb = baseUuid.getUuid().getMostSignificantBits() + (shortUuid << 32);
            long lsb = baseUuid.getUuid().getLeastSignificantBits();
            return new ParcelUuid(new UUID(msb, lsb));
         }
      }
   }
}
