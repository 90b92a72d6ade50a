package app.http;

import java.io.IOException;

/**
 * An HTTP request that could not be made or was answered with an error status.
 */
public class HttpException extends IOException {
    public HttpException(String message) {
        super(message);
    }
}
