/*
 * Finds the bounding box of the all-zero pixels in a packed RGB buffer (three bytes per pixel,
 * rows in order) and replaces the buffer with just that box. Construction starts left and top at
 * the far sides and right and bottom at zero. crop runs four independent edge scans, each stopping
 * at the first all-zero pixel from its side, then copies the box if hasContent holds. The getters
 * report the cropped image only after crop has run.
 */
package imagecodec;

import app.util.ImageInfo;

/**
 * Crops an RGB image to the smallest box holding all of its all-zero pixels.
 */

public class ImageCropper {
    private int left, right, top, bottom;
    private int width, height;
    private byte[] pixels;

    public ImageCropper(ImageInfo info, byte[] pixels) {
        this.width = info.getWidth();
        this.height = info.getHeight();
        this.left = this.width;
        this.top = this.height;
        this.right = 0;
        this.bottom = 0;
        this.pixels = pixels;
    }

    private void findRightEdge() {
        // Starts at the last pixel of the last row. Each outer step moves one column left, and the
        // inner loop walks that column from the bottom row up by subtracting whole rows. Example:
        // width 4, height 2 checks bytes 21 then 9 for the rightmost column.
        int index = width * height * 3 - 3;

        for (int x = width; x > 0; x--, index -= 3) {
            for (int y = height; y > 0; y--) {
                if (isBlankPixel(this.pixels, index - width * 3 * (height - y))) {
                    this.right = x - 1;
                    return;
                }
            }
        }
    }

    private void findBottomEdge() {
        // Walks the buffer backwards from the last pixel, so the first hit lies in the lowest row
        // that holds one.
        int index = width * height * 3 - 3;

        for (int y = height; y > 0; y--) {
            for (int x = width; x > 0; x--, index -= 3) {
                if (isBlankPixel(this.pixels, index)) {
                    this.bottom = y - 1;
                    return;
                }
            }
        }
    }

    private void findLeftEdge() {
        int index = 0;

        for (int x = 0; x < width; x++, index += 3) {
            for (int y = 0; y < height; y++) {
                // Column x, row y starts at byte (y * width + x) * 3, and index carries the x * 3
                // part.
                if (isBlankPixel(this.pixels, index + width * 3 * y)) {
                    this.left = x;
                    return;
                }
            }
        }
    }

    private void findTopEdge() {
        int index = 0;

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (isBlankPixel(this.pixels, index)) {
                    this.top = y;
                    return;
                }

                index += 3;
            }
        }
    }

    private boolean isBlankPixel(byte[] bc, int c) {
        return (bc[c] == 0 && bc[c + 1] == 0 && bc[c + 2] == 0);
    }

    /**
     * With no all-zero pixel the image is left as it is and hasContent stays false.
     */
    public void crop() throws Exception {
        this.findLeftEdge();
        this.findTopEdge();
        this.findRightEdge();
        this.findBottomEdge();
        if (!hasContent()) {
            return;
        }

        int newWidth = this.right - this.left + 1;
        int newHeight = this.bottom - this.top + 1;

        byte[] newPixels = new byte[newWidth * newHeight * 3];

        for (int i = 0; i < newPixels.length; i++) {
            newPixels[i] = 1;
        }

        // i follows every source pixel and j only those inside the box, so copied pixels keep
        // their row-major order. Example: width 4 with left 1, right 2 and top = bottom = 0 copies
        // source bytes 3 to 8 into a 2 by 1 image.
        for (int y = 0, i = 0, j = 0; y < height; y++) {
            for (int x = 0; x < width; x++, i += 3) {
                if (y >= this.top && y <= this.bottom && x >= this.left && x <= this.right) {
                    System.arraycopy(this.pixels, i, newPixels, j, 3);
                    j += 3;
                }
            }
        }

        this.width = newWidth;
        this.height = newHeight;
        this.pixels = newPixels;
    }

    public int getHeight() {
        return this.height;
    }

    public byte[] getPixels() {
        return this.pixels;
    }

    public int getWidth() {
        return this.width;
    }

    public boolean hasContent() {
        return (this.left <= this.right && this.top <= this.bottom);
    }
}
