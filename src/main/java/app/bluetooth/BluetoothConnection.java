/*
 * Opens and holds an RFCOMM socket to one remote Bluetooth device and exposes its streams through
 * the Connection interface. The constructor resolves the device and reads an optional close delay.
 * connect() builds the socket and connects it: it tries an insecure service-record socket or a
 * reflective channel socket first, and a secure service-record socket second. The stream accessors
 * and close() work only between a successful connect() and the next close(), since they all rely
 * on the socket field that close() clears.
 */
package app.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Build;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.UUID;

import app.concurrent.ThreadUtils;
import connection.Connection;

public class BluetoothConnection implements Connection
{
   private BluetoothSocket socket = null;
   private BluetoothAdapter adapter = null;
   private BluetoothDevice device = null;
   /**
    * Milliseconds close() waits after flushing before it closes the socket; taken from params, or
    * 2000 when params give no usable value.
    */
   private long closeDelay;

   public BluetoothConnection(BluetoothAdapter adapter, String address, Hashtable params)
   {
      this.adapter = adapter;
      device = adapter.getRemoteDevice(address);
      if (params != null)
      {
         try
         {
            new StringBuilder().append("params contains key closeDelay=").append(params.containsKey("closeDelay"));
            // Only a Long is accepted. An Integer such as 5000 makes the cast throw, the exception
            // is swallowed, and the 2000 ms default applies.
            Long bluetoothCloseDelay = (Long) params.get("closeDelay");

            if (bluetoothCloseDelay != null)
            {
               closeDelay = bluetoothCloseDelay;
               // Returning here skips the default assignment below.
               return;
            }
         }
         catch (Exception e)
         {
         }
      }

      // default delay before the socket is closed
      closeDelay = 2000L;

      new StringBuilder().append("bluetoothCloseDelay=").append(closeDelay);
   }

   public void connect() throws IOException
   {
      BluetoothDevice btdevice = device;
      ThreadUtils.sleep(500L);

      BluetoothSocket btSocket = null;
      int sdk = Build.VERSION.SDK_INT;

      try
      {
         // The insecure service-record call exists from API level 10. Older levels call the hidden
         // createRfcommSocket method by reflection, with channel 1.
         if (sdk >= 10)
         {
            btSocket = btdevice.createInsecureRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
         }
         else
         {
            Method m = btdevice.getClass().getMethod("createRfcommSocket", new Class[] { Integer.TYPE });
            btSocket = (BluetoothSocket) m.invoke(btdevice, new Object[] { Integer.valueOf(1) });
         }
      }
      catch (Exception e1)
      {
         // Any failure of the first attempt, including reflection errors, falls back to a secure
         // socket for the same UUID. If that also fails, an IOException without a message is
         // thrown.
         try
         {
            btSocket = btdevice.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
         }
         catch (Exception e2)
         {
            throw new IOException();
         }

      }

      if (btSocket != null)
      {
         // A running discovery scan slows a connection attempt, so it is stopped first.
         adapter.cancelDiscovery();
         try
         {
            btSocket.connect();
         }
         catch (IOException e)
         {
            // A failed connect closes the half-open socket and rethrows the original error. If
            // closing fails too, a bare IOException replaces that error.
            try
            {
               btSocket.close();
            }
            catch (IOException e2)
            {
               throw new IOException();
            }

            throw e;
         }
      }

      // The field is set only after connect succeeds, so a failed connect leaves any earlier
      // socket in place.
      socket = btSocket;
   }

   @Override
   public void close() throws IOException
   {
      try
      {
         if (socket != null)
         {
            OutputStream os = socket.getOutputStream();

            try
            {
               os.flush();

               // Flushing and then waiting closeDelay gives queued data time to leave before the
               // socket closes; with the default, close() takes at least 2 seconds.
               ThreadUtils.sleep(closeDelay);
            }
            finally
            {
               socket.close();
            }
         }
      }
      catch (IOException e)
      {
         throw e;
      }
      finally
      {
         // Cleared even when flushing or closing throws, so afterwards both stream accessors fail
         // until connect() runs again.
         socket = null;
      }
   }

   @Override
   public OutputStream openOutputStream() throws IOException
   {
      if (socket == null) throw new IOException("No socket connection. OutputStream is null");
      return socket.getOutputStream();
   }

   @Override
   public InputStream openInputStream() throws IOException
   {
      if (socket == null) throw new IOException("No socket connection. InputStream is null");
      return socket.getInputStream();
   }
}
