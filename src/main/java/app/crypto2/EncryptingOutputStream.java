/*
 * Encrypts written bytes with a native GCM cipher and forwards the ciphertext to the wrapped
 * stream. Each write is split into chunks small enough that update's output fits the encryption
 * buffer. On close, encryptFinal fills a tagSize buffer, those bytes are appended after the
 * ciphertext, the cipher is destroyed and the underlying stream is closed. The finished flag keeps
 * that final step from running twice.
 */
package app.crypto2;

import com.facebook.crypto.cipher.NativeGCMCipher;

import java.io.IOException;
import java.io.OutputStream;

/**
 * 封装 Native 加密为 OutputStream
 */
public class EncryptingOutputStream extends OutputStream {
    /**
     * Sized to tagSize; it receives the output of encryptFinal, which is written last. It never
     * holds plaintext.
     */
    private final byte[] plainBuffer;
    private final byte[] encryptBuffer;
    private final OutputStream out;
    private final NativeGCMCipher cipher;
    private boolean finished = false;
    private final int chunkSize;

    public EncryptingOutputStream(OutputStream outputStream,
                                  NativeGCMCipher cipher,
                                  byte[] encryptBuffer,
                                  int tagSize) {
        this.out = outputStream;
        this.cipher = cipher;
        this.plainBuffer = new byte[tagSize];

        // 确保加密缓存至少比分块大!
        int extraMarkSize = cipher.getCipherBlockSize();
        // One cipher block of headroom is kept past each chunk for update's output. A null buffer
        // gives 256-byte chunks; a supplied buffer must leave at least one byte of chunk beyond
        // that headroom.
        if (encryptBuffer == null) {
            encryptBuffer = new byte[extraMarkSize + 256];
        } else {
            int offset = extraMarkSize + 1;
            if (encryptBuffer.length < offset) {
                throw new IllegalArgumentException(
                        "encryptBuffer cannot be smaller than " + offset + "B");
            }
        }

        // For example, a 1040-byte buffer with a 16-byte block size gives a chunkSize of 1024.
        this.chunkSize = encryptBuffer.length - extraMarkSize;
        this.encryptBuffer = encryptBuffer;
    }

    private void finishEncryption() throws IOException {
        if (finished) {
            return;
        }
        // The flag is set before encryptFinal, so a close after a failed final step does not retry
        // it; the cipher is destroyed either way.
        finished = true;

        try {
            cipher.encryptFinal(plainBuffer, plainBuffer.length);
            out.write(plainBuffer);
        } finally {
            cipher.destroy();
        }
    }

    @Override
    public void close() throws IOException {
        try {
            finishEncryption();
        } finally {
            out.close();
        }
    }

    @Override
    public void flush() throws IOException {
        out.flush();
    }

    @Override
    public void write(byte[] buffer) throws IOException {
        write(buffer, 0, buffer.length);
    }

    @Override
    public void write(byte[] buffer, int offset, int count) throws IOException {
        if (buffer.length < offset + count) {
            throw new ArrayIndexOutOfBoundsException(offset + count);
        }

        // For example, count 600 with chunkSize 256 gives two full chunks followed by a leftover
        // of 88.
        int numChunks = count / chunkSize;
        int leftover = count % chunkSize;
        for (int i = 0; i < numChunks; ++i) {
            int encryptedLen = cipher.update(
                    buffer,
                    offset,
                    chunkSize,
                    encryptBuffer,
                    0);
            // Writes only as many bytes as update reported, which can differ from the input
            // length.
            out.write(encryptBuffer, 0, encryptedLen);
            offset += chunkSize;
        }

        if (leftover > 0) {
            int length = cipher.update(buffer, offset, leftover, encryptBuffer, 0);
            out.write(encryptBuffer, 0, length);
        }
    }

    @Override
    public void write(int oneByte) throws IOException {
        // Allocates a one-byte array on each call and reuses the chunked path.
        byte[] buffer = new byte[1];
        buffer[0] = (byte) oneByte;
        write(buffer, 0, buffer.length);
    }
}
