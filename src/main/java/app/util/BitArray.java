/*
 * Unpacks bytes into a fixed number of booleans, most significant bit of each byte first, so
 * getBit(i) reads bit i directly; bytesForBits rounds a bit count up to whole bytes, e.g. 10 bits
 * need 2.
 */
package app.util;

public class BitArray {
	private static final byte[] bitMasks = new byte[]{(byte)0x80,(byte)0x40,(byte)0x20,(byte)0x10,(byte)0x08,(byte)0x04,(byte)0x02,(byte)0x01};
	private final boolean[] bits;
	public BitArray(byte[] bytes,int bitCount) {
		this.bits = new boolean[bitCount];
		int pos = 0;
		int bytePos = 0;
		while(pos < bits.length) {
			byte b = bytes[bytePos];
			bytePos++;
			for(byte i=0;i<8;i++) {
				boolean set = (bitMasks[i] & b) != 0; 
				bits[pos++] = set;
				// Stops partway through a byte once bitCount is reached, so the spare low bits of
				// the last byte are ignored.
				if(pos>=bits.length) return;
			}
		}
	}
	public boolean getBit(int idx) {
		return bits[idx];
	}
	public static int bytesForBits(int bits) {
		if(bits <= 0) return 0;
		return (bits/8) + ((bits%8) > 0 ? 1 : 0);
	}
}
