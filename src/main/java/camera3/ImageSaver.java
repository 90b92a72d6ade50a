/*
 * Copies the remaining bytes of an Image's first plane into a file when run. The Image is closed
 * in the finally block whether or not the write succeeds. I/O errors are printed, not passed on.
 */
package camera3;

import android.annotation.TargetApi;
import android.media.Image;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Saves the first plane of an {@link Image} into the specified {@link File}.
 */
@TargetApi(19)
public class ImageSaver implements Runnable {

    /**
     * The image
     */
    private final Image image;
    /**
     * The file we save the image into.
     */
    private final File file;

    public ImageSaver(Image image, File file) {
        this.image = image;
        this.file = file;
    }

    @Override
    public void run() {
        ByteBuffer buffer = image.getPlanes()[0].getBuffer();
        // Sized to the bytes from the buffer's position to its limit, so the whole remaining plane
        // is copied in one read.
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        FileOutputStream output = null;
        try {
            output = new FileOutputStream(file);
            output.write(bytes);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closing here releases the image even when opening or writing the file failed, so it
            // must not be used after run.
            image.close();
            if (null != output) {
                try {
                    output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
