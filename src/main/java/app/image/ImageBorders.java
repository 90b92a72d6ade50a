package app.image;

/**
 * Positions given in permille of an image, turned into pixels.
 */
public final class ImageBorders {

    private ImageBorders() {
    }

    /**
     * The pixel offset at which an item of itemSize pixels is drawn so that its centre lies at
     * permille/1000 of baseSize.
     */
    public static int permilleCentered(int permille, int baseSize, int itemSize) {
        return (int) ((long) permille * baseSize / 1000) - itemSize / 2;
    }
}
