/*
 * Puts a TCP socket behind the Connection interface. The constructor parses host and port from a
 * URL; open creates the socket, applies any options and connects; the stream methods then return
 * the socket's streams. Asking for a stream before open throws an IOException because the socket
 * is still null, and close does nothing in that case.
 */
package app.net.socket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.net.SocketFactory;

import connection.Connection;

public class SocketConnection implements Connection {
   private final String host;
   private final int port;
   /**
    * Option names mapped to numeric strings; when null, open sets no options.
    */
   private final Hashtable options;
   /**
    * Null until open runs; each call to open assigns a new socket.
    */
   private Socket socket;

   /**
    * A missing ':' or a non-numeric port makes the parsing throw, which becomes the generic format
    * exception.
    */
   public SocketConnection(String socketUrl, Hashtable options) throws Exception {
      try {
         // Host starts after the 9-character scheme prefix; port follows the last ':'.
         int index = socketUrl.lastIndexOf(":");
         this.host = socketUrl.substring(9, index);
         this.port = Integer.parseInt(socketUrl.substring(index + 1, socketUrl.length()));
      } catch (Exception e) {
         // The caught exception's detail is not kept; callers see only the format message.
         throw new Exception("Invalid format for socket Url!");
      }

      this.options = options;
   }

   private void applyOptions(Hashtable options) throws Exception {
      Enumeration e = options.keys();

      while(e.hasMoreElements()) {
         String key = (String)e.nextElement();
         // The parse sits outside the try, so a non-numeric value escapes as NumberFormatException
         // without the parameter message.
         int value = Integer.parseInt((String)options.get(key));

         try {
            // Keys match case-insensitively; unknown keys are skipped without error.
            if (key.equalsIgnoreCase("KeepAlive")) {
               // Only 1 enables the flag; any other number, including 0, disables it.
               if (value == 1) {
                  this.socket.setKeepAlive(true);
               } else {
                  this.socket.setKeepAlive(false);
               }
            } else if (key.equalsIgnoreCase("LingerState")) {
               // LingerState always turns lingering on, using the value as the linger time in
               // seconds.
               this.socket.setSoLinger(true, value);
            } else if (key.equalsIgnoreCase("NoDelay")) {
               if (value == 1) {
                  this.socket.setTcpNoDelay(true);
               } else {
                  this.socket.setTcpNoDelay(false);
               }
            } else if (key.equalsIgnoreCase("ReceiveBufferSize")) {
               this.socket.setReceiveBufferSize(value);
            } else if (key.equalsIgnoreCase("SendBufferSize")) {
               this.socket.setSendBufferSize(value);
            } else if (key.equalsIgnoreCase("ReceiveTimeout")) {
               this.socket.setSoTimeout(value);
            } else if (key.equalsIgnoreCase("SendTimeout")) {
               // SendTimeout sets the same read timeout as ReceiveTimeout, in milliseconds, so
               // whichever key the enumeration reaches last decides it.
               this.socket.setSoTimeout(value);
            } else if (key.equalsIgnoreCase("TrafficClass")) {
               this.socket.setTrafficClass(value);
            }
         } catch (Exception ex) {
            // Any setter failure is reported as IllegalArgumentException naming the key and value.
            throw new IllegalArgumentException("Error trying to set connection parameter " + key + " with value " + value);
         }
      }

   }

   public void open() throws Exception {
      try {
         this.socket = SocketFactory.getDefault().createSocket();
         InetSocketAddress sockAddr = new InetSocketAddress(this.host, this.port);
         if (this.options != null) {
            // Options are set on the unconnected socket, before connect runs.
            this.applyOptions(this.options);
         }

         // Connect waits at most 15000 ms; a timeout is an IOException subclass and is rewrapped
         // below.
         this.socket.connect(sockAddr, 15000);
      } catch (UnknownHostException e) {
         // This catch must precede the IOException one, since UnknownHostException is its
         // subclass.
         throw new Exception("Could not connect socket: UnknownHostException: " + e.getMessage());
      } catch (IOException e) {
         throw new Exception("Could not connect socket: IOException: " + e.getMessage());
      } catch (SecurityException e) {
         throw new Exception("could not connect socket: SecurityException" + e.getMessage());
      } catch (Exception e) {
         // Other exceptions, such as the IllegalArgumentException from applyOptions, pass through
         // unchanged.
         throw e;
      }
   }

   @Override
   public void close() throws IOException {
      try {
         if (this.socket != null) {
            this.socket.close();
         }

      } catch (Exception e) {
         // Any failure while closing is rethrown as an IOException carrying its message.
         throw new IOException("Could not close socket: " + e.getMessage());
      }
   }

   @Override
   public OutputStream openOutputStream() throws IOException {
      if (this.socket == null) {
         throw new IOException("No socket connection. OutputStream is null");
      } else {
         return this.socket.getOutputStream();
      }
   }

   @Override
   public InputStream openInputStream() throws IOException {
      if (this.socket == null) {
         throw new IOException("No socket connection. InputStream is null");
      } else {
         return this.socket.getInputStream();
      }
   }
}
