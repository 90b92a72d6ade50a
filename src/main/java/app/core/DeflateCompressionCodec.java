/*
 * Wraps the java.util.zip zlib streams as a Codec, entirely in memory: encode inflates compressed
 * input and decode deflates raw input. Any failure is rethrown unchecked, with the cause attached.
 */
package app.core;

import app.codec2.Codec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

public class DeflateCompressionCodec implements Codec {

	private static final int RESIZE_THRESHOLD = 8192;

	@Override
	public byte[] encode(byte[] data) {
		try {
			InputStream in = new InflaterInputStream(new ByteArrayInputStream(data));
			ByteArrayOutputStream boas = new ByteArrayOutputStream();
			// Reads up to 8192 bytes per pass and appends only the count actually read, stopping
			// when read returns -1.
			byte[] buf = new byte[RESIZE_THRESHOLD];
			int b;
			while (true) {
				b = in.read(buf, 0, RESIZE_THRESHOLD);
				if (b == -1)
					break;
				boas.write(buf, 0, b);
			}
			return boas.toByteArray();
		} catch (Exception e) {
			throw new RuntimeException("Error in CompressionSPIDeflate", e);
		}
	}

	@Override
	public byte[] decode(byte[] data) {
		try {
			ByteArrayOutputStream boas = new ByteArrayOutputStream();
			DeflaterOutputStream def = new DeflaterOutputStream(boas);
			def.write(data);
			// Closing finishes the deflater, which writes the remaining compressed bytes and
			// trailer into the buffer before it is copied.
			def.close();
			return boas.toByteArray();
		} catch (Exception e) {
			throw new RuntimeException("Error in CompressionSPIDeflate", e);
		}
	}


	@Override
	public int getHeaderSize() {
		return 3;
	}

}
