/*
 * Identifies PNG, GIF, JPEG, SVG and PCX data from leading bytes and reads pixel dimensions from
 * each header into an ImageInfo whose file size is the array length. getImageInfo dispatches on
 * the first two bytes read as a short, then tries the PCX header checks, and returns null for
 * short, unrecognised or unreadable input. The type codes share one numbering: png 0, gif 1, jpg
 * 2, pcx 3, svg 4.
 */
package app.util;

import app.logging.Serializer;
import java.io.ByteArrayInputStream;

public class ImageInfoParser {
	private final static byte[] pcxVersions = new byte[]{(byte)0,(byte)2,(byte)3,(byte)4,(byte)5};
	private final static byte[] pcxBitsPerPixel = new byte[]{(byte)1,(byte)2,(byte)4,(byte)8};
	private static ImageInfo parseGif(byte[] file) throws Exception{
		int width,height,size;
		int wLow, wHigh, hLow, hHigh;
		// GIF stores width and height as little-endian 16-bit values at bytes 6-9, e.g. bytes
		// 0x40, 0x01 give 320.
		wLow=file[6];
		wHigh=file[7];
		hLow=file[8];
		hHigh=file[9];
		// Masking each byte stops sign extension for values above 0x7F.
		width=(wHigh&0xFF)<<8 | (wLow&0xFF);
		height=(hHigh&0xFF)<<8 | (hLow&0xFF);
		if(height > 0 && width > 0) return new ImageInfo(width,height,file.length); else return null;
	}
	public static ImageInfo getImageInfo(byte[] file) {
		if(file == null || file.length < 20) return null;
		try {
			short type = Serializer.bytesToShort(file);
			switch(type) {
				case(-30384): return parsePng(file); // 0x8950, PNG signature start
				case(18249): return parseGif(file); // 0x4749, "GI"
				case(-40): return parseJpeg(file); // 0xFFD8, JPEG start of image
				case(15423): // 0x3C3F, "<?" of an SVG document
					// no dimensions are read for SVG
					return new ImageInfo(0,0,0);
			}
			// PCX is tested by its header fields only after none of the two-byte signatures
			// matched.
			if(isPcx(file)) return parsePcx(file);
			return null;
		} catch(Exception ex) {
			// Exceptions from headers shorter than the offsets read, such as a 21-byte PNG, end as
			// null.
			return null;
		}
	}
	public static byte getImageType(byte[] file) {
		if(file == null || file.length < 20) return -1;
		short type = -1;
		try {
			type=Serializer.bytesToShort(file);
		} catch(Exception ex) {
			return -1;
		}
		// Checks only the two-byte signature, without the header validation getImageInfo performs.
		switch(type) {
			case(-30384): return 0;
			case(18249): return 1;
			case(-40): return 2;
			case(15423): return 4;
		}
		return -1;
	}
	public final static byte getTypeByExtension(String ext) {
		if(StringUtil.isBlank(ext)) return -1;
		if(ext.equalsIgnoreCase("png")) return 0;
		if(ext.equalsIgnoreCase("gif")) return 1;
		if(ext.equalsIgnoreCase("jpg")) return 2;
		if(ext.equalsIgnoreCase("pcx")) return 3;
		if(ext.equalsIgnoreCase("svg")) return 4;
		return -1;
	}
	public final static String getExtensionByType(byte type) {
		switch(type) {
			case(0): return "png";
			case(1): return "gif";
			case(2): return "jpg";
			case(4): return "svg";
			case(3): return "pcx";
		}
		return null;
	}
	
	// block is marked by 0xff
	// if it is not marker of interest then skip it.
	// blocks with length: blocklength: blockHi * 256 + blockLow, the length includes the size of the length record
	private static ImageInfo parseJpeg(byte[] file) throws Exception {
		ByteArrayInputStream strm = new ByteArrayInputStream(file);
		try {
			strm.skip(2); // file starts with ff d8
			// Walks marker segments while each begins with 0xFF; read returns -1 at the end, which
			// ends the loop with a null result.
			while(strm.read() == 0xff) {
				int n = strm.read();
				int hi = strm.read();
				int lo = strm.read();
				// The segment length is big-endian and counts its own two bytes, e.g. 0x00, 0x10
				// leaves 14 bytes to skip.
				int blockLen = (hi << 8 | lo);
				// 0xC0 and 0xC2 are the baseline and progressive start-of-frame markers, which
				// carry the image size.
				if(n != 0xc0 && n != 0xc2) {
					// 2 lo-bytes was read of block length-record
					blockLen-=2;
					strm.skip(blockLen);
				} else {
					// The frame header holds sample precision, then height before width.
					strm.skip(1); //bits
					hi = strm.read();
					lo = strm.read();
					int imageHeight = (hi << 8 | lo);
					hi = strm.read();
					lo = strm.read();
					int imageWidth = (hi << 8 | lo);
					if(imageWidth > 0 && imageHeight > 0) {
						return new ImageInfo(imageWidth,imageHeight,file.length);
					} else {
						// Zero or negative dimensions become a null result through the catch
						// below.
						throw new Exception();
					}
				}
			}
			strm.close(); 
		} catch(Exception ex) {
			strm.close();
			return null;
		}
		return null;
	}	
	private static ImageInfo parsePcx(byte[] file) {
		// The PCX header holds little-endian 16-bit xmin, ymin, xmax, ymax at bytes 4-11, and size
		// is max minus min plus one, e.g. 0 to 639 gives 640.
		short x1  = (short)(((file[5]&0xff)<<8)|(file[4]&0xff));
		short y1  = (short)(((file[7]&0xff)<<8)|(file[6]&0xff));
		short x2 = (short)(((file[9]&0xff)<<8)|(file[8]&0xff));
		short y2 = (short)(((file[11]&0xff)<<8)|(file[10]&0xff));
		
		return new ImageInfo((short)(x2-x1+1),(short)(y2-y1+1),file.length);
	}
	private static ImageInfo parsePng(byte[] file) throws Exception{		
		// Compares all eight PNG signature bytes as signed Java bytes, so 0x89 appears as -119.
		if(file[0] == -119 && file[1] == 80
        && file[2] == 78 && file[3] == 71
        && file[4] == 13 && file[5] == 10
        && file[6] == 26 && file[7] == 10) {
        	// Width and height are the first IHDR fields, after the signature and the chunk's
        	// length and type.
        	int width = Serializer.readIntAt(file,16);
        	int height = Serializer.readIntAt(file,20);
        	if(height > 0 && width > 0) return new ImageInfo(width,height,file.length); else return null;
        } else {
        	return null;
        }
	}
	public static boolean isPcx(byte[] file) {
		// More than 128 bytes are required, since the PCX header alone is 128 bytes.
		if(file.length <= 128) return false;
		// Must start with 0x0a
		if(file[0] != 10) return false;
		// Reserved char
		if(file[64] != 0) return false;
		// Encoding method (run-length)
		if(file[2] != 1) return false;
		// Version found
		boolean versionFound = false;
		// file[1] is the version byte and must match one of pcxVersions.
		for(int i=0; i<pcxVersions.length;i++) {
			if(file[1] == pcxVersions[i]) {
				versionFound = true;
				break;
			}
		}
		// Color depth found
		boolean colorDepthFound = false;
		// file[3] is bits per pixel and must be 1, 2, 4 or 8.
		for(int i=0; i<pcxBitsPerPixel.length;i++) {
			if(file[3] == pcxBitsPerPixel[i]) {
				colorDepthFound = true;
				break;
			}
		}
		return versionFound && colorDepthFound;
	}
	
}
