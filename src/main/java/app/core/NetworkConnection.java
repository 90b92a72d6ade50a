package app.core;

import android.content.Context;
import android.content.Intent;

import app.core2.ZenlaroClientProxy;
import app.error.Connection;
import app.util.StringUtil;
import com.zenlaro.client.android.services.AuthTokenService;
import push.PushManager;
import transfer.TransferSession;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Arrays;

/**
 * Works in one of two modes. With connected set, it reads a socket stream until end of stream.
 * Otherwise it uses the datagram socket created by openDatagramSocket.
 */
public class NetworkConnection implements TransferSession {
    private final Context context;
    private boolean connected;
    private final boolean secure;
    private Socket socket;
    private InputStream input;
    private OutputStream output;
    private DatagramSocket datagramSocket = null;
    private boolean closed = false;

    public NetworkConnection(Connection connection, Context context) {
        this.context = context;
        this.secure = false;
    }

    @Override
    public void updatePushData(long pid, long secret, String pushHostAddress, int installId, int deviceId) {
        StringBuilder sb = new StringBuilder();
        sb.append("PUSHDATACHANGE: pid=");
        sb.append(pid);
        sb.append(" secret=");
        sb.append(secret);
        sb.append(" pushHostAddress=");
        sb.append(pushHostAddress);
        sb.append(" installId=");
        sb.append(installId);
        sb.append(" deviceId= ");
        sb.append(deviceId);
        // Restart the auth token service when valid push data arrives
        if (pid > 0 && !StringUtil.isBlank(pushHostAddress)) {
            this.context.stopService(new Intent(this.context, AuthTokenService.class));
            this.context.startService(new Intent(this.context, AuthTokenService.class));
        }
        // Push data is stored even when the pid or host is not valid.
        PushManager.setPushServiceData(this.context, secret, pushHostAddress, pid, installId, deviceId);
        if (PushManager.isListenerActive(this.context) && pid != 0 && !StringUtil.isBlank(pushHostAddress)) {
            PushManager.cancelAlarm(this.context);
            PushManager.scheduleRepeatingAlarm(this.context, 0, false);
        }
    }

    @Override
    public void sendDatagram(String host, int port, byte[] data) throws Exception {
        // openDatagramSocket must have run first. Otherwise datagramSocket is null and this throws.
        this.datagramSocket.send(new DatagramPacket(data, data.length, InetAddress.getByName(host), port));
    }

    @Override
    public void openDatagramSocket(int port, int timeout) throws Exception {
        // Switches to datagram mode. The previous socket is closed before binding the port again,
        // and timeout is the receive timeout in milliseconds, where 0 waits forever.
        this.connected = false;
        DatagramSocket datagramSocket2 = this.datagramSocket;
        if (datagramSocket2 != null) {
            datagramSocket2.close();
        }
        this.datagramSocket = new DatagramSocket(port);
        this.datagramSocket.setSoTimeout(timeout);
    }

    @Override
    public void close() throws Exception {
        // In stream mode, only the streams and socket are closed, and the datagram socket and
        // closed flag are left as they are.
        if (this.connected) {
            InputStream inputStream = this.input;
            if (inputStream != null) {
                inputStream.close();
            }
            OutputStream outputStream = this.output;
            if (outputStream != null) {
                outputStream.flush();
                this.output.close();
            }
            this.socket.close();
            return;
        }
        // closed is never cleared, not even by openDatagramSocket. After this, every datagram read throws. A
        // receive blocked right now ends with SocketException and returns null.
        this.closed = true;
        DatagramSocket datagramSocket2 = this.datagramSocket;
        if (datagramSocket2 != null) {
            datagramSocket2.close();
            this.datagramSocket = null;
        }
    }

    @Override
    public void start() {
        // Push is turned off and its alarm cancelled for the duration. reset() turns push back on
        // and schedules the alarm again.
        PushManager.setUsePush(this.context, false);
        PushManager.cancelAlarm(this.context);
        ZenlaroClientProxy.getInstance().getHostActivity().stopPushService();
        ZenlaroClientProxy.getInstance().getHostActivity().sendMessageToService(10);
    }

    @Override
    public void reset() {
        PushManager.setUsePush(this.context, true);
        PushManager.cancelAlarm(this.context);
        PushManager.scheduleRepeatingAlarm(this.context, 0, false);
        ZenlaroClientProxy.getInstance().getHostActivity().sendMessageToService(10);
    }

    @Override
    public byte[] readData() throws Exception {
        // Stream mode reads until end of stream; otherwise a single datagram is received
        if (this.connected) {
            byte[] buffer = new byte[4096];
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            while (true) {
                try {
                    // This blocks until the peer closes. A socket error or timeout returns null
                    // and discards the bytes already read.
                    int read = this.input.read(buffer);
                    if (read == -1) {
                        break;
                    }
                    byteArrayOutputStream.write(buffer, 0, read);
                } catch (SocketException | SocketTimeoutException e) {
                    return null;
                } catch (Exception e2) {
                    throw e2;
                }
            }
            return byteArrayOutputStream.toByteArray();
        }
        // 65536 bytes hold any UDP payload. The returned bytes are trimmed to the packet
        // length.
        byte[] packetBuffer = new byte[65536];
        DatagramPacket datagramPacket = new DatagramPacket(packetBuffer, 65536);
        try {
            if (!this.closed) {
                this.datagramSocket.receive(datagramPacket);
            } else {
                throw new InterruptedException("SocketException when closing before timeout occured");
            }
        } catch (SocketException | SocketTimeoutException e3) {
            return null;
        } catch (Exception e4) {
            throw e4;
        }
        return Arrays.copyOf(datagramPacket.getData(), datagramPacket.getLength());
    }

    @Override
    public boolean isStarted() {
        return true;
    }

    @Override
    public boolean isDone() {
        return false;
    }

    @Override
    public boolean isReady() {
        return true;
    }
}
