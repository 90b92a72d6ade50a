package connection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A stream connection opened by a script (HTTP, socket, Bluetooth, GPS, file, event stream).
 */
public interface Connection {
    InputStream openInputStream() throws IOException;

    OutputStream openOutputStream() throws IOException;

    void close() throws IOException;
}
