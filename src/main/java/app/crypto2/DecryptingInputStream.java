/*
 * Decrypts a GCM-encrypted stream in place as it is read. Each read takes bytes from a
 * TailBufferInputStream, which holds back the last tagSize bytes, and passes them through the
 * native cipher's update into the caller's buffer. At end of input the held-back tail goes to
 * decryptFinal, which checks the tag. The finished flag makes the final step and cipher
 * destruction run at most once, whether end of stream or close comes first. Only the array reads
 * are supported, so callers must not use single-byte read, mark or reset.
 */
package app.crypto2;

import com.facebook.crypto.cipher.NativeGCMCipher;

import java.io.IOException;
import java.io.InputStream;

/**
 * 封装 Native 解密为 InputStream
 */
public class DecryptingInputStream extends InputStream {
    /**
     * Keeps the trailing tagSize bytes away from update so they reach decryptFinal instead.
     */
    private final TailBufferInputStream tailStream;
    private final NativeGCMCipher cipher;
    private boolean finished = false;
    private byte[] skipBuffer;

    public DecryptingInputStream(InputStream inputStream,
                                 NativeGCMCipher cipher,
                                 int tagSize) {
        this.tailStream = new TailBufferInputStream(inputStream, tagSize);
        this.cipher = cipher;
    }

    private void finishDecryption() throws IOException {
        if (finished) {
            return;
        }
        // The flag is set before decryptFinal, so if tag checking throws, a later close does not
        // run it again; the finally still destroys the cipher.
        finished = true;

        try {
            // getTail throws IOException when fewer than tagSize bytes were held back, which
            // happens when the input is shorter than a tag.
            final byte[] input = tailStream.getTail();
            cipher.decryptFinal(input, input.length);
        } finally {
            cipher.destroy();
        }
    }

    @Override
    public int available() throws IOException {
        return tailStream.available();
    }

    @Override
    public void close() throws IOException {
        try {
            finishDecryption();
        } finally {
            tailStream.close();
        }
    }

    @Override
    public void mark(int readlimit) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean markSupported() {
        return false;
    }

    @Override
    public int read() throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public synchronized void reset() throws IOException {
        throw new UnsupportedOperationException();
    }

    /**
     * Skipping reads and decrypts into a reusable 256-byte scratch buffer, so skipped bytes still
     * go through the cipher in order. For example, skip(600) reads 256, 256 and then 88. It stops
     * early at end of stream and returns the count it actually consumed.
     */
    @Override
    public long skip(long n) throws IOException {
        final int BUFFER_SIZE = 256;
        if (skipBuffer == null) {
            skipBuffer = new byte[BUFFER_SIZE];
        }

        long totalRead = 0;
        int readImpl;
        while (n > 0) {
            int readLimit = (int) Math.min(n, BUFFER_SIZE);
            readImpl = read(skipBuffer, 0, readLimit);
            if (readImpl < 0) {
                break;
            }
            n -= readImpl;
            totalRead += readImpl;
        }

        return totalRead;
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        return read(buffer, 0, buffer.length);
    }

    @Override
    public int read(byte[] buffer, int offset, int count) throws IOException {
        if (buffer.length < offset + count) {
            throw new ArrayIndexOutOfBoundsException(offset + count);
        }

        final int read = tailStream.read(buffer, offset, count);
        if (read == -1) {
            finishDecryption();
            return -1;
        }

        // Decrypts in place, overwriting the ciphertext at the same offset, and reports the
        // cipher's output length as the number of bytes read.
        return cipher.update(buffer, offset, read, buffer, offset);
    }
}
