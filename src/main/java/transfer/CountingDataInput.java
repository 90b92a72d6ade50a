/*
 * Wraps a DataInput and, after each successful read, reports the number of bytes read to an
 * optional TransferListener through addDownloadBytes; with a null listener it only forwards calls.
 * Fixed-size reads report their primitive's size, and skipBytes reports the count actually
 * skipped. The string reads report the length of the returned string re-encoded with the platform
 * default charset. Both readFully forms read in chunks of at most 8192 bytes, so the count grows
 * while a large buffer fills.
 */
package transfer;

import java.io.DataInput;
import java.io.IOException;
import app.zentarix.TransferListener;

public class CountingDataInput implements DataInput {

	private DataInput input;
	private TransferListener counter;

	public CountingDataInput(DataInput input, TransferListener counter) {
		this.input = input;
		this.counter = counter;
	}

	@Override
	public boolean readBoolean() throws IOException {
		boolean result = input.readBoolean();
		if (counter != null) {
			counter.addDownloadBytes(1);
		}
		return result;
	}

	@Override
	public byte readByte() throws IOException {
		byte result = input.readByte();
		if (counter != null) {
			counter.addDownloadBytes(1);
		}
		return result;
	}

	@Override
	public char readChar() throws IOException {
		char result = input.readChar();
		if (counter != null) {
			counter.addDownloadBytes(2);
		}
		return result;
	}

	@Override
	public double readDouble() throws IOException {
		double result = input.readDouble();
		if (counter != null) {
			counter.addDownloadBytes(8);
		}
		return result;
	}

	@Override
	public float readFloat() throws IOException {
		float result = input.readFloat();
		if (counter != null) {
			counter.addDownloadBytes(4);
		}
		return result;
	}

	@Override
	public void readFully(byte[] buffer) throws IOException {
		// Example: 20000 bytes are read as 8192, 8192 and 3616, each counted and copied in at its
		// offset before the next. An empty buffer reads nothing. If a chunk read throws, earlier
		// chunks stay counted and copied.
		int remaining = buffer.length;
		int offset = 0;
		while (remaining > 0) {
			if (remaining >= 8192) {
				byte[] b = new byte[8192];
				input.readFully(b);
				if (counter != null) {
					counter.addDownloadBytes(b.length);
				}
				System.arraycopy(b, 0, buffer, offset, b.length);
				offset += 8192;
				remaining -= 8192;
			} else {
				byte[] b = new byte[remaining];
				input.readFully(b);
				if (counter != null) {
					counter.addDownloadBytes(b.length);
				}
				System.arraycopy(b, 0, buffer, offset, b.length);
				offset += remaining;
				remaining -= remaining;
			}
		}
	}

	@Override
	public int readInt() throws IOException {
		int result = input.readInt();
		if (counter != null) {
			counter.addDownloadBytes(4);
		}
		return result;
	}

	@Override
	public String readLine() throws IOException {
		String result = input.readLine();
		if (counter != null && result != null) {
			// A null result at end of stream adds nothing, and the line terminator is not part of
			// the returned string, so it is not counted.
			counter.addDownloadBytes(result.getBytes().length);
		}
		return result;
	}

	@Override
	public long readLong() throws IOException {
		long result = input.readLong();
		if (counter != null) {
			counter.addDownloadBytes(8);
		}
		return result;
	}

	@Override
	public short readShort() throws IOException {
		short result = input.readShort();
		if (counter != null) {
			counter.addDownloadBytes(2);
		}
		return result;
	}

	@Override
	public String readUTF() throws IOException {
		String result = input.readUTF();
		if (counter != null) {
			counter.addDownloadBytes(result.getBytes().length);
		}
		return result;
	}

	@Override
	public int readUnsignedByte() throws IOException {
		int result = input.readUnsignedByte();
		if (counter != null) {
			counter.addDownloadBytes(1);
		}
		return result;
	}

	@Override
	public int readUnsignedShort() throws IOException {
		int result = input.readUnsignedShort();
		if (counter != null) {
			counter.addDownloadBytes(2);
		}
		return result;
	}

	@Override
	public int skipBytes(int n) throws IOException {
		int result = input.skipBytes(n);
		if (counter != null) {
			// Counts the returned figure, which may be less than n, for example at end of input.
			counter.addDownloadBytes(result);
		}
		return result;
	}

	@Override
	public void readFully(byte[] buffer, int off, int len) throws IOException {
		// Uses the same chunking as readFully(byte[]), but offset is relative, so data lands at
		// off + offset. A len of zero or less reads nothing.
		int remaining = len;
		int offset = 0;
		while (remaining > 0) {
			if (remaining >= 8192) {
				byte[] b = new byte[8192];
				input.readFully(b, 0, b.length);
				if (counter != null) {
					counter.addDownloadBytes(b.length);
				}
				System.arraycopy(b, 0, buffer, off + offset, b.length);
				offset += 8192;
				remaining -= 8192;
			} else {
				byte[] b = new byte[remaining];
				input.readFully(b, 0, b.length);
				if (counter != null) {
					counter.addDownloadBytes(b.length);
				}
				System.arraycopy(b, 0, buffer, off + offset, b.length);
				offset += remaining;
				remaining -= remaining;
			}
		}

	}

}
