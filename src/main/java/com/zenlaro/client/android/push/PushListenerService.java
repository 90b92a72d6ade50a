/*
 * Runs a background UDP listener for push events and keeps them in a local database through the
 * ObjectStore methods. When the listener is active, openSocket binds a random port and starts
 * ListenTask. That task loops on receive while running is true, hands each datagram to
 * handlePacket and periodically sends a registration packet to the push host. handlePacket parses
 * records, and processEvent stores or flags each one and tracks its id in registeredIds. It then
 * forwards the record to a bound client, cancels its notification or shows one. Database calls
 * share one lock, and the database is acquired in onCreate and released in onDestroy.
 */
package com.zenlaro.client.android.push;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import app.core.DeflateCompressionCodec;
import compress.Compressor;
import cipher.DecryptedResult;
import app.crypto.LongSeededStream;
import app.logging.Serializer;
import app.masterdata.db.DatabaseManager;
import app.masterdata.db.SynevelDatabaseHelper;
import app.masterdata.db.SynevelNotificationAccess;
import app.synevel.ExtendedRecord;
import app.store4.ObjectStore;
import app.util.DataUtils;
import app.wire.Settings2;

import notification.NotificationHelper;

import parser.DatagramParser;

import push.PushManager;

import screen.ScreenManager;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.security.SecureRandom;
import java.util.ArrayList;

public class PushListenerService extends Service implements ObjectStore {
    /**
     * Static, so it is shared by every instance in the process. It holds the ids already handled,
     * so handleRegistration can tell a repeated non-delete record from a new one.
     */
    public static ArrayList<Integer> registeredIds = new ArrayList<Integer>();

    /**
     * Returned from onBind so a caller in the same process can reach this instance directly, for
     * example to call setReplyMessenger.
     */
    public class LocalBinder extends Binder {
        public PushListenerService getService() {
            return PushListenerService.this;
        }
    }

    /**
     * Volatile because ListenTask's background thread polls it to leave its loop, while onDestroy,
     * stopListening and handleIntent clear it from the main thread.
     */
    private volatile boolean running = false;

    private NotificationManager notificationManager;

    /**
     * Cached output of LongSeededStream.derive. cipherData rebuilds it when it is null or when the
     * secret no longer equals keyTimestamp.
     */
    private byte[] key = null;

    /**
     * Every database and password-hash call below locks on this, since both ListenTask's thread
     * and the main thread reach them.
     */
    private Object lock = new Object();

    private DatagramSocket socket;
    private ListenTask listenTask;

    private Messenger replyMessenger;

    /**
     * Holds the secret last used by cipherData and is passed to the parser in handlePacket. It
     * stays -1 until the first registration packet is built.
     */
    private long keyTimestamp = -1L;

    /**
     * True from a successful openSocket until stopListening. handleIntent checks it so a second
     * socket is not bound.
     */
    private boolean listening;
    private final IBinder binder = new LocalBinder();

    private DatabaseManager dbHelper;
    private SQLiteDatabase database;
    private final SecureRandom random = new SecureRandom();

    private void startListening() {
        running = true;

        // Any earlier task is cancelled first, so the field refers only to the loop reading the
        // current socket.
        if (listenTask != null) {
            listenTask.cancel(true);
        }

        listenTask = new ListenTask(socket);
        listenTask.start(new ServiceRef(this));
    }

    public class OutgoingPacket {
        private final String host;
        private final int port;
        private final byte[] data;

        public OutgoingPacket(String host, int port, byte[] data) {
            this.host = host;
            this.port = port;
            this.data = data;
        }

        public byte[] getData() {
            return data;
        }

        public int getPort() {
            return port;
        }

        public String getHost() {
            return host;
        }
    }

    /**
     * Sends each packet from a background thread and resolves the host name there. A failure on
     * one packet is logged, and the remaining packets are still sent.
     */
    public class SendTask extends AsyncTask<OutgoingPacket, Void, Void> {
        private final DatagramSocket socket;

        public SendTask(DatagramSocket socket) {
            this.socket = socket;
        }

        @Override
        protected Void doInBackground(OutgoingPacket... _dataPackets) {
            for (OutgoingPacket out : _dataPackets) {
                try {
                    DatagramPacket datagramPacket = new DatagramPacket(out.getData(), out.getData().length,
                            InetAddress.getByName(out.getHost()), out.getPort());
                    socket.send(datagramPacket);
                } catch (Exception e) {
                    StringWriter sw = new StringWriter();
                    e.printStackTrace(new PrintWriter(sw));
                    Log.e("PushListenerService", sw.toString());
                }
            }

            return null;
        }

        /**
         * On Honeycomb and later this uses the thread pool executor, so the send runs alongside
         * other tasks instead of queuing on the default serial executor.
         */
        public AsyncTask<OutgoingPacket, Void, Void> start(OutgoingPacket packet) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                return this.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, packet);
            } else {
                return this.execute(packet);
            }
        }
    }

    public static class ServiceRef {
        private final PushListenerService service;

        public ServiceRef(PushListenerService _service) {
            service = _service;
        }

        public PushListenerService getService() {
            return service;
        }
    }

    public class ListenTask extends AsyncTask<ServiceRef, Void, Void> {
        /**
         * The buffer is larger than any payload a standard UDP datagram can carry, so an incoming
         * datagram is not cut short.
         */
        private static final int MAX_UDP_SIZE = 65536;

        private final DatagramSocket socket;

        public ListenTask(DatagramSocket _socket) {
            socket = _socket;
        }

        /**
         * Blocks for up to the socket timeout, which openSocket sets to 15000 ms. A timeout or
         * socket error is logged and the method returns so the loop can check running again.
         * handlePacket gets the whole buffer, not only getLength() bytes, and bytes past the
         * datagram are zero from the fresh allocation.
         */
        private void receivePacket(ServiceRef serviceRef) {
            byte[] data = new byte[MAX_UDP_SIZE];
            DatagramPacket dataPacket = new DatagramPacket(data, MAX_UDP_SIZE);
            try {
                socket.receive(dataPacket);
                PushListenerService serv = serviceRef.getService();
                serv.handlePacket(dataPacket.getData());
            } catch (SocketException e) {
                Log.e("PushListenerService", Log.getStackTraceString(e));
            } catch (SocketTimeoutException e) {
                Log.e("PushListenerService", Log.getStackTraceString(e));
            } catch (Exception e) {
                Log.e("PushListenerService", "ListeningTask Exception: " + e.toString());
            }

        }

        @Override
        protected Void doInBackground(ServiceRef... params) {
            // Counts receive attempts, timeouts included. Registration goes out on attempts 0, 18,
            // 36 and so on, so with no traffic and a 15 s timeout that is about every 270 s.
            int retries = 0;

            for (ServiceRef serviceRef : params) {
                try {
                    // Read on every pass, so clearing running ends the loop once the current
                    // receive returns or times out.
                    while (serviceRef.getService().running) {
                        receivePacket(serviceRef);

                        // re-register every 18 receive attempts to keep the connection
                        if (retries % 18 == 0) sendRegistration();

                        retries++;
                    }
                } catch (Exception e) {
                    Log.e("PushListenerService", "Exception: " + e.getMessage(), e);
                }
            }
            return null;
        }

        @Override
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        protected void onCancelled(Void aVoid) {
            super.onCancelled(aVoid);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }

        /**
         * The executor is chosen the same way as in SendTask.start.
         */
        public AsyncTask<ServiceRef, Void, Void> start(ServiceRef serviceRef) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                return this.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, serviceRef);
            } else {
                return this.execute(serviceRef);
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }


    @Override
    public ExtendedRecord[] getAllEvents() throws Exception {
        synchronized (lock) {
            return SynevelNotificationAccess.getAllNotifications(database);
        }
    }

    @Override
    public void storeData(int keyHash, byte[] data) throws Exception {
        synchronized (lock) {
            PushManager.storePasswordHash(getApplicationContext(), keyHash, data);
        }
    }

    public byte[] cipherData(byte[] in, byte[] iv) throws Exception {
        Compressor cachedCompressor = new Compressor();

        long secret = PushManager.getSecret(this);

        // The key == null check covers the first call. Otherwise the key is rebuilt only when
        // PushManager's secret changes, and its length comes from Compressor.getOutputLength.
        if (key == null || this.keyTimestamp != secret) {
            keyTimestamp = secret;
            key = LongSeededStream.derive(secret, cachedCompressor.getOutputLength());
        }

        DecryptedResult decryptedResult = new DecryptedResult(cachedCompressor, key);

        // The input is run through DecryptedResult.decrypt with the cached key and the caller's
        // iv.
        return decryptedResult.decrypt(in, iv);
    }

    @Override
    public void setEventFlag(int keyHash, boolean delete) throws Exception {
        synchronized (lock) {
            SynevelNotificationAccess.setDeleteFlag(database, keyHash, delete);
        }
    }

    @Override
    public void clearEvents() throws Exception {
        synchronized (lock) {
            SynevelNotificationAccess.deleteAllNotifications(database);
        }
    }

    @Override
    public void deleteEvent(int keyHash) throws Exception {
        synchronized (lock) {
            SynevelNotificationAccess.deleteNotification(database, keyHash);
        }
    }

    @Override
    public boolean isPending(int keyHash) throws Exception {
        synchronized (lock) {
            return SynevelNotificationAccess.isValid(database, keyHash);
        }
    }

    /**
     * Returns quietly when there is no push host address or the user id is not positive. The
     * packet is built on the calling thread and sent by a SendTask over the shared socket.
     */
    protected void sendRegistration() {
        // send registration...
        String serverAddress = PushManager.getPushHostAddress(this);

        if (serverAddress != null) {
            long userID = PushManager.getUserId(this);

            if (userID > 0) {
                try {
                    SendTask sendTask = new SendTask(socket);
                    sendTask.start(new OutgoingPacket(serverAddress, 31338, buildRegistrationPacket(userID)));
                } catch (Exception e) {
                    StringWriter sw = new StringWriter();
                    e.printStackTrace(new PrintWriter(sw));
                    Log.e("PushListenerService", sw.toString());
                }
            }
        }
    }

    @Override
    public void clearSession() throws Exception {
        synchronized (lock) {
            PushManager.clearPasswordHashes(getApplicationContext());
        }
    }

    /**
     * Folds the 64-bit millisecond time into 32 bits by XORing its high and low halves. For
     * example, t = 0x0000000100000003 gives 1 ^ 3 = 0x00000002, which DataUtils.writeInt stores in
     * 4 bytes.
     */
    public byte[] currentTimeBytes() {
        long currentTime = System.currentTimeMillis();

        byte[] ret = new byte[4];
        DataUtils.writeInt((int)(currentTime ^ (currentTime >>> 32)), ret, 0);

        return ret;
    }

    @Override
    public int addEvent(boolean createNotification, boolean showStatistics)
            throws Exception {
        synchronized (lock) {
            return SynevelNotificationAccess.countNotifications(database, createNotification, showStatistics);
        }
    }

    /**
     * @return true, if the event should be dispatched
     */

    private boolean handleRegistration(ExtendedRecord notification, int id, boolean isDelete) throws Exception {
        // For an unknown id, the record is stored and dispatched, deflate-encoded first unless it
        // is a delete. For a known id with a delete, the record is marked invalid, flagged and
        // dispatched. For a known id otherwise, it is dispatched only if registeredIds lacks the
        // id and the stored record's getEncrypted is true.
        ExtendedRecord registrationFound = getEvent(id);

        if (registrationFound == null) {
            if (!isDelete) {
                notification.encode(new DeflateCompressionCodec());
            }
            saveEvent(notification);
            return true;
        } else {
            if (isDelete) {
                setEventStatus(id, false);
                setEventFlag(id, true);
                return true;
            } else {
                // old registration is obsolete already?
                return !registeredIds.contains(id) && registrationFound.getEncrypted();
            }
        }
    }

    /**
     * A bound client receives the record through sendToClient, even for deletes. Without a client,
     * a delete cancels the notification with this id, and anything else is shown using the stored
     * password hashes.
     */
    private void dispatchEvent(ExtendedRecord notification, int id, boolean notify, boolean isDelete) throws Exception {
        if (notify) {
            sendToClient(notification);
        } else if (isDelete) {
            NotificationHelper.cancelNotification(notificationManager, id);
        } else {
            NotificationHelper.showNotificationFromData(notification, notificationManager,
                    PushManager.getPasswordHashes(getApplicationContext()), getApplicationContext());
        }
    }

    public void processEvent(ExtendedRecord notification, Context context) {
        if (notification == null) {
            return;
        }

        int id = notification.getMuid();

        // Captured once per record, so a client attaching or detaching midway does not change this
        // record's route.
        boolean hasClient = (replyMessenger != null);

        try {
            // The record's getCompressed flag is what this method treats as a delete.
            boolean isDelete = notification.getCompressed();

            boolean dispatchNotification = handleRegistration(notification, id, isDelete);

            // registeredIds is updated after handleRegistration, so that check sees whether the id
            // was present before this record. A delete removes the id, so a later non-delete with
            // the same id counts as new again.
            synchronized (registeredIds) {
                if (isDelete) {
                    registeredIds.remove((Integer) id);
                } else if (!registeredIds.contains(id)) {
                    registeredIds.add(id);
                }
            }

            if (dispatchNotification) {
                dispatchEvent(notification, id, hasClient, isDelete);
            }
        } catch (Exception e) {
            Log.e("PushListenerService", "processEvent Exception", e);
        }
    }

    private final int retryLimit = 15;

    /**
     * Writes the record with writeEntry into a Bundle byte array under the key "data" and sends it
     * as message what 1 to the reply messenger. A record whose getCompressed is false is
     * deflate-encoded first. Nothing is sent unless the user id is positive.
     */
    private void sendToClient(ExtendedRecord notification) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        DataOutputStream dos = null;

        try {
            if (!notification.getCompressed()) {
                notification.encode(new DeflateCompressionCodec());
            }

            dos = new DataOutputStream(os);
            notification.writeEntry(dos);

            Message msg = new Message();
            msg.what = 1;

            Bundle b = new Bundle();
            b.putByteArray("data", os.toByteArray());
            msg.setData(b);

            if (PushManager.getUserId(this) > 0) {
                replyMessenger.send(msg);
            }
        } catch (Exception ex) {
            Log.e("PushListenerService", "sendToClient Exception", ex);
        } finally {
            try {
                os.close();
            } catch (Exception e) {
                // close silently
            }
        }
    }

    @Override
    public Settings2 getEvent(int keyHash) throws Exception {
        synchronized (lock) {
            return SynevelNotificationAccess.getNotification(database, keyHash);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Both flags start false and are set only when openSocket runs because the listener is
        // active.
        running = false;
        listening = false;

        // Check if listener should be running / start schedule listening
        if (PushManager.isListenerActive(this)) {
            this.openSocket();
        } else {
            running = false;
        }

        dbHelper = DatabaseManager.getInstance(new SynevelDatabaseHelper(getApplicationContext()));
        database = dbHelper.acquire();
    }

    private void openSocket() {
        int port = 0;
        while (true) {
            try {
                // nextInt(1000) yields 0 to 999, so the port falls between 30340 and 31339. A
                // failed bind tries another random port until one succeeds.
                port = 31339 - random.nextInt(1000);
                socket = new DatagramSocket(port);
                // The timeout makes receive return periodically so the loop can see running
                // cleared and keep counting toward re-registration.
                socket.setSoTimeout(15000);
                Log.i("PushListenerService", "UDP Listening on port: " + port);
            } catch (Exception e) {
                Log.e("PushListenerService", "Could not bind to port " + port);
                continue;
            } 
            break;
        }
        listening = true;
        startListening();
    }

    @Override
    public void onDestroy() {
        // Closing the socket makes a blocked receive fail, so the loop can exit. The database is
        // released in finally even if shutdown throws.
        try {
            running = false;
            if (listenTask != null && !listenTask.isCancelled()) {
                listenTask.cancel(true);
            }
            if (socket != null) {
                socket.close();
            }
        } catch (Exception ex) {
            // silent shutdown
        }
        finally {
            dbHelper.release();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleIntent(intent);
        // START_STICKY asks the system to recreate the service after it is killed. The new start
        // may then arrive with a null intent, which handleIntent accepts.
        return Service.START_STICKY;
    }

    private void handleIntent(Intent intent) {
        // On a boot-completed start, every stored record is replayed through processEvent, and the
        // extra is then cleared on this Intent object.
        if (intent != null && intent.getBooleanExtra("BOOT_COMPLETED_FLAG", false)) {
            // read out the queue
            intent.putExtra("BOOT_COMPLETED_FLAG", false);

            try {
                ExtendedRecord[] notifications = getAllEvents();

                for (ExtendedRecord notification : notifications) {
                    processEvent(notification, getApplicationContext());
                }
            } catch (Exception e) {
                Log.e("PushListenerService", "handleIntent Exception", e);
            }
        }

        // Each start command while active re-sends a registration, opening the socket first if
        // needed. While inactive, it stops a listener that is running.
        if (PushManager.isListenerActive(this)) {
            if (!listening) {
                openSocket();
            }
            sendRegistration();
        } else {
            running = false;
            if (listening) {
                stopListening();
            }
        }
    }


    @Override
    public void setEventStatus(int keyHash, boolean status) throws Exception {
        synchronized (lock) {
            SynevelNotificationAccess.setValidFlag(database, keyHash, status);
        }
    }

    @Override
    public boolean eventExists(int keyHash) throws Exception {
        synchronized (lock) {
            return SynevelNotificationAccess.getNotification(database, keyHash) != null;
        }
    }

    @Override
    public void saveEvent(ExtendedRecord notification) throws Exception {
        synchronized (lock) {
            SynevelNotificationAccess.insertNotification(database, notification);
        }
    }

    /**
     * The outer layout is unsigned byte 16, the var-long user id, the iv as a byte array, the
     * ciphered inner block as a byte array, and then unsigned byte 255. The inner block holds the
     * var-int install id, the var-int device id, the var-long current time and an empty string.
     */
    public byte[] buildRegistrationPacket(long userID) throws Exception {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);

        Serializer.writeUnsignedByte(16, dos);
        Serializer.writeVarLong(userID, dos);

        ByteArrayOutputStream tempStream = new ByteArrayOutputStream();
        DataOutputStream tempDos = new DataOutputStream(tempStream);

        int installID = PushManager.getInstallId(this);
        int deviceID = PushManager.getDeviceId(this);
        long currentTime = System.currentTimeMillis();

        Serializer.writeVarInt(installID, tempDos);
        Serializer.writeVarInt(deviceID, tempDos);
        Serializer.writeVarLong(currentTime, tempDos);

        Serializer.writeString("", tempDos);

        byte[] initializationVector = currentTimeBytes();
        Serializer.writeByteArray(initializationVector, dos);

        // write the ciphered version...
        Serializer.writeByteArray(cipherData(tempStream.toByteArray(), initializationVector), dos);

        Serializer.writeUnsignedByte(255, dos);

        return baos.toByteArray();
    }

    public void handlePacket(byte[] message) {
        try {
            // The parser receives the secret last cached by cipherData, or -1 if no registration
            // packet has been built yet.
            ExtendedRecord notifications[] = DatagramParser.parseDatagram(message, keyTimestamp);

            for (ExtendedRecord notification : notifications) {
                processEvent(notification, this);
            }

            // With no bound client, the badge is refreshed from the stored records. A bound client
            // gets the records through sendToClient instead.
            if (replyMessenger == null) {
                ScreenManager.updateBadgeFromMessages(getApplicationContext(), this);
            }

        } catch (Exception e) {
            Log.e("PushListenerService", "handlePacket Exception", e);
        }
    }

    /**
     * A null messenger routes events to system notifications instead of a client.
     */
    public void setReplyMessenger(Messenger replyMessenger) {
        this.replyMessenger = replyMessenger;
    }

    /**
     * Clears both flags before closing, so the loop exits once receive fails on the closed socket.
     * The next openSocket replaces the socket field.
     */
    public void stopListening() {
        try {
            listening = false;
            running = false;

            if (listenTask != null && !listenTask.isCancelled()) {
                listenTask.cancel(true);
            }
            socket.close();
        } catch (Exception e) {
            String s = Log.getStackTraceString(e);
            Log.e("PushListenerService", s);
        }
    }
}
