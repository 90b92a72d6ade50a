/*
 * Immutable image width, height, file size and quality, with size comparisons; the three-argument
 * constructor stores quality -128.
 */
package app.util;

public class ImageInfo {
	private final int width;
	private final int height;
	private final int fileSize;
	private final byte quality;
	public ImageInfo(int width, int height, int fileSize) {
		this(width,height,fileSize,(byte)-128);
	}
	public ImageInfo(int width, int height, int fileSize, byte quality) {
		this.width = width;
		this.height = height;
		this.fileSize = fileSize;
		this.quality = quality;
	}
	public boolean isLargerThan(ImageInfo other) {
		// A -1 in other leaves that measure unlimited, and exceeding any set one is enough, e.g.
		// 800x600 against width -1, height 500 is larger by height.
		if(other.getWidth()!=-1 && width > other.width) return true;
		if(other.getHeight()!=-1 && height > other.height) return true;
		if(other.getFileSize()!=-1 && fileSize > other.fileSize) return true;
		return false;
	}
	public boolean fileSizeExceeds(ImageInfo other) {
		// Here a -1 size is compared as a number, so any non-negative size exceeds it.
		return fileSize > other.getFileSize();		
	}
	public boolean hasLargerArea(ImageInfo other) {
		return getArea() > other.getArea(); 
	}
	public int getFileSize() {
		return fileSize;
	}
	public int getHeight() {
		return height;
	}
	public int getArea() {
		return width*height;
	}
	public byte getQuality() {
		return quality;
	}
	public int getWidth() {
		return width;
	}
	public String toString() {
		return "Width: " + width + ", height: " + height + ", filesize: " + fileSize +", quality: " + quality;
	}
}
