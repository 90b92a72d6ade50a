package intents;

import android.content.Intent;

import app.core2.ZenlaroClientProxy;

import connection.Connection;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A script connection to a service of the app started by an intent (the NFC reader). The service
 * answers through the external-event channel, so the connection carries no data; closing it stops
 * the service.
 */
public class IntentConnection implements Connection {

    private final Intent intent;

    public IntentConnection(Intent intent) {
        this.intent = intent;
    }

    @Override
    public InputStream openInputStream() throws IOException {
        return new ByteArrayInputStream(new byte[0]);
    }

    @Override
    public OutputStream openOutputStream() throws IOException {
        throw new IOException("an intent connection takes no data");
    }

    @Override
    public void close() throws IOException {
        ZenlaroClientProxy.getInstance().getAppContext().stopService(intent);
    }
}
