/*
 * Relays messages between bound clients. Each client binds and receives this messenger's binder. A
 * message with what 1111 adds its replyTo to the client list, and 2222 removes it. Any other
 * message is copied and forwarded to every listed client.
 */
package com.zenlaro.client.android.extevents;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.ArrayList;

public class ExternalEventListenerService extends Service{

    ArrayList<Messenger> clients = new ArrayList<Messenger>();

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 1111:
                clients.add(msg.replyTo); break;
            case 2222:
                clients.remove(msg.replyTo); break;
            default:
                // The loop walks backward so that removing a client whose send failed at index i
                // does not shift clients still to be visited.
                for (int i = clients.size() - 1; i >= 0; i--) {
                    try {
                        clients.get(i).send(Message.obtain(msg));
                    } catch (RemoteException e) {
                        clients.remove(i);
                    }
                }
            }
        }
    };

    final Messenger messenger = new Messenger(handler);

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }
}
