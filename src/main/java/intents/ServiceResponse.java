package intents;

import connection.Connection;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * The script connection to another app's service ("exec:*action*"): it reads what the service
 * sent back for a synchronous call, its JSON (UTF-8) or its binary data; nothing before that.
 */
public class ServiceResponse implements Connection {

    private final String serviceName;
    private volatile byte[] data;

    public ServiceResponse(String serviceName) {
        this.serviceName = serviceName;
    }

    public boolean isReceived() {
        return data != null;
    }

    public void setJsonResponse(String json) {
        data = (json == null ? "" : json).getBytes(Charset.forName("UTF-8"));
    }

    public void setBinaryResponse(byte[] binary) {
        data = binary == null ? new byte[0] : binary;
    }

    @Override
    public InputStream openInputStream() throws IOException {
        return new ByteArrayInputStream(data == null ? new byte[0] : data);
    }

    @Override
    public OutputStream openOutputStream() throws IOException {
        throw new IOException("the call to " + serviceName + " takes no more data");
    }

    @Override
    public void close() throws IOException {
    }
}
