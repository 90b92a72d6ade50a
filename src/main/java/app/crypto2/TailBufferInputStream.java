/*
 * Passes an underlying stream through while always holding back its last tailSize bytes. A
 * consumer gets every byte except that trailer and can fetch the trailer with getTail after end of
 * stream. When a request covers the held bytes, readChunk returns them ahead of newly read data,
 * reads ahead into tailBuffer, and uses shiftTail to move the final bytes of what it gathered back
 * into the tail. Smaller requests are served from the tail, which is then refilled. pendingCount
 * counts the valid held bytes, and eof latches once the source is exhausted.
 */
package app.crypto2;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 缓存尾部值
 */
public class TailBufferInputStream extends FilterInputStream {
    private final int tailSize;
    private final byte[] tailBuffer;
    private int pendingCount;
    private boolean eof;

    protected TailBufferInputStream(InputStream in, int tailSize) {
        super(in);
        this.tailBuffer = new byte[tailSize];
        this.tailSize = tailSize;
    }

    /**
     * Takes just enough bytes from the end of buffer to top the tail up to tailSize. It shifts the
     * eofTailRead bytes already at the front of tailBuffer right so the order is kept, and returns
     * how many leading buffer bytes remain for the caller. For example, with tailSize 16, numRead
     * 100 and eofTailRead 10: stillNeeded is 6, the last 6 buffer bytes go in front of the 10 tail
     * bytes, and it returns 94.
     */
    private int shiftTail(byte[] buffer, int numRead, int eofTailRead, int offset) {
        int stillNeeded = tailSize - eofTailRead;
        int newStart = Math.max(0, numRead - stillNeeded);
        int startOffset = newStart + offset;
        int newBytesCount = Math.min(stillNeeded, numRead);
        if (newBytesCount > 0) {
            if (eofTailRead > 0) {
                System.arraycopy(tailBuffer, 0, tailBuffer, newBytesCount, eofTailRead);
            }
            System.arraycopy(buffer, startOffset, tailBuffer, 0, newBytesCount);
        }

        // This can stay below tailSize when the source ended early, which later makes getTail
        // throw.
        pendingCount = newBytesCount + eofTailRead;
        return startOffset - offset;
    }

    private int readChunk(byte[] buffer, int offset, int count) throws IOException {
        int readRequest;
        if (count >= pendingCount) {
            // 请求值大于尾部值，尝试读取剩余数据
            readRequest = count - pendingCount;
            // New data lands after a gap of pendingCount bytes, which the previous tail fills
            // next, so older bytes stay ahead of newer ones.
            int bytesRead = in.read(buffer, offset + pendingCount, readRequest);
            if (bytesRead == -1) {
                // 没有更多读取项
                eof = true;
                return -1;
            }

            // 把上一个尾部数据复制到缓存中
            if (pendingCount > 0) {
                System.arraycopy(tailBuffer, 0, buffer, offset, pendingCount);
            }

            int eofTailRead;
            int totalNumRead = pendingCount + bytesRead;

            // 尝试读取尾部
            eofTailRead = in.read(tailBuffer, 0, tailSize);
            if (eofTailRead == -1) {
                eof = true;
                eofTailRead = 0;
            }

            // The result can be 0 when every gathered byte was needed for the tail; read loops on
            // that case.
            return shiftTail(buffer, totalNumRead, eofTailRead, offset);
        } else {
            // 请求值小于尾部值
            // 当前尾部值 -> 本次返回，尾部值被底层流返回的数据替代，仍然需要读取(返回值长度 - 请求值)
            int leftover = pendingCount - count; // 尾部缓存中剩余的字节数
            // When the request is smaller than the held bytes, it hands out the oldest count
            // bytes, slides the rest to the front and refills behind them. For example, with
            // tailSize 16, 16 held bytes and count 4: leftover is 12 and up to 4 new bytes are
            // read.
            System.arraycopy(tailBuffer, 0, buffer, offset, count);
            System.arraycopy(tailBuffer, count, tailBuffer, 0, leftover);
            int bytesRead = in.read(tailBuffer, leftover, tailSize - leftover);
            if (bytesRead == -1) {
                // At end of source this undoes the slide by putting the handed-out bytes back at
                // the front, so the tail stays intact for getTail, and then reports -1.
                System.arraycopy(tailBuffer, 0, tailBuffer, count, leftover);
                System.arraycopy(buffer, offset, tailBuffer, 0, count);
                eof = true;
                return -1;
            } else {
                return shiftTail(buffer, count, bytesRead + leftover, offset);
            }
        }
    }

    public byte[] getTail() throws IOException {
        if (pendingCount != tailSize) {
            throw new IOException("Not enough tail data");
        }

        // Returns the internal array itself.
        return tailBuffer;
    }

    @Override
    public int read() throws IOException {
        byte[] oneByte = new byte[1];
        int result;
        do {
            result = read(oneByte, 0, 1);
        } while (result == 0);

        if (result == -1) {
            return result;
        }

        // 注意，有符号，byte 溢出判断
        return oneByte[0] & 0xFF;
    }

    @Override
    public int read(byte[] buffer, int offset, int count) throws IOException {
        if (eof) {
            return -1;
        }

        // A zero count returns before touching the source, so nothing is read ahead.
        if (count == 0) {
            return 0;
        }

        int read;
        // Retries while a chunk produced nothing because all of its bytes went into the tail.
        do {
            read = readChunk(buffer, offset, count);
        } while (read == 0);

        return read;
    }

    /**
     * 注意，不支持区间标记
     */
    @Override
    public boolean markSupported() {
        return false;
    }
}
