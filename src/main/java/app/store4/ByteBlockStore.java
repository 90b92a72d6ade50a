package app.store4;

/**
 * Reads and writes blocks of bytes addressed by a short id
 * via {@link #readBlock(short)} and {@link #writeBlock(byte[], short)}.
 */
public interface ByteBlockStore {

    /**
     * Ids are short, so at most 65536 distinct blocks can be addressed.
     */
    byte[] readBlock(short id) throws Exception;

    void writeBlock(byte[] b, short id) throws Exception;

}
