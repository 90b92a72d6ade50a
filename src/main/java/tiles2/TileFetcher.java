package tiles2;

/**
 * Supplies the raw bytes of a tile.
 */
public interface TileFetcher {

    /**
     * Returns the raw bytes of one tile; what each argument means is set by the implementation.
     */
    public byte[] fetchTile(String u, String s, String fmt, double x,
            double y, String timestamp);
}
