package imagecodec;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Run-length encoder: runs of up to 63 equal bytes are written as a count
 * byte followed by the value.
 */

public class RunLengthWriter {
	protected OutputStream out;

	private byte lastHeader;

	/**
	 * Creates a writer on the given stream.
	 *
	 * @param target
	 *            a {@link OutputStream} object.
	 */
	public RunLengthWriter(OutputStream target) {
		this.out = target;
		lastHeader = 0;
	}

	protected boolean started = false;
	protected int runLength;
	protected byte lastByte;

	/**
	 * Loops through the bytes and writes their runs to the stream.
	 *
	 * @param bytes
	 * @param offs
	 * @param end
	 * @throws IOException
	 */
	protected synchronized void writeRuns(byte[] bytes, int offs, int end)
			throws IOException {
		// Run state is local, so runs never cross calls; each call writes all of its own runs
		// before returning, so no run is left pending in the fields.
		int runLength = 0;
		// Read before the loop, and only when the range is not empty.
		byte lastByte = offs < end ? bytes[offs] : 0;
		byte v;
		for (int pos = offs; pos < end; pos++) {
			v = bytes[pos];
			if (v == lastByte) {
				runLength++;
				// The count must fit the six low bits of the header byte; 70 equal bytes go out as
				// a run of 63 and a run of 7.
				if (runLength == 63) {
					writeRun(runLength, lastByte);
					runLength = 0;
					lastByte = v;
				}
			} else {
				if (runLength > 0) {
					writeRun(runLength, lastByte);
				}
				lastByte = v;
				runLength = 1;
			}
		}
		if (runLength > 0) {
			writeRun(runLength, lastByte);
			runLength = 0;
		}
		this.runLength = runLength;
		this.lastByte = lastByte;
	}

	/**
	 * Writes the pending run and resets the run state.
	 *
	 * @throws IOException
	 */
	public void finish() throws IOException {
		flushRun();
		runLength = 0;
		lastByte = -1;
	}

	/**
	 * Writes a block of data to output, encoding and compressing.
	 *
	 * @param b
	 *            a array of byte s.
	 * @throws IOException
	 */
	public void writeBytes(byte[] b) throws IOException {
		writeRange(b, 0, b.length);
	}

	/**
	 * Writes a range of data to output, encoding and compressing.
	 *
	 */
	public void writeRange(byte[] b, int offs, int end) throws IOException {
		writeRuns(b, offs, end);
	}

	/**
	 * Writes a block of data to output. Does not encode or compress.
	 *
	 * @param b
	 *            a array of byte s.
	 * @throws IOException
	 */
	public void writeRaw(byte[] b) throws IOException {
		out.write(b);
	}

	/**
	 * Writes the pending run to the output target.
	 *
	 * @throws IOException
	 */
	protected void flushRun() throws IOException {
		if (runLength > 0) {
			writeRun(runLength, lastByte);
		}
	}

	/**
	 * Writes a single run out to the output target.
	 *
	 * @param runLength
	 *            Length of the run.
	 * @param value
	 *            byte Value of the run
	 * @throws IOException
	 */
	protected void writeRun(int runLength, byte value) throws IOException {
		// The header is the count with the top two bits set; a run of 5 gives 0xC5. A single byte
		// is written bare unless its own top two bits are both set, since it would then read as a
		// header; a lone 0xC7 becomes 0xC1, 0xC7.
		byte v = (byte) (runLength | 0xffffffc0);
		if (runLength != 1 || (value & 0xffffffc0) == 0xffffffc0) {
			out.write(v);
		}
		lastHeader = v;
		out.write(value);
	}
}
