/*
 * Splits a byte array into consecutive chunks of at most MAX_BYTES each, in input order, with only
 * the last chunk possibly shorter. The chunks are read one after another from a single stream over
 * the input.
 */
package app.files2;

import java.io.ByteArrayInputStream;

import app.util.DataUtils;

public class ByteChunker {

    /**
     * Upper bound per chunk: 786432 bytes, which is 768 * 1024.
     */
    private static final int MAX_BYTES = 786432;

    public static byte[][] splitIntoChunks(byte[] bytesToSplit) throws Exception {
        // Returns null, not an empty array, when DataUtils.isEmptyBytes reports the input empty.
        if (DataUtils.isEmptyBytes(bytesToSplit)) {
            return null;
        }
        ByteArrayInputStream bas = new ByteArrayInputStream(bytesToSplit);
        int position = 0;
        int residual = 0;
        int chunksize;
        byte[][] chunks;

        // Counts only the full-size chunks; the array size below adds one more slot when a
        // remainder is left.
        int full = bytesToSplit.length / MAX_BYTES;
        
        try {
            // Calculate rest
            residual = bytesToSplit.length;
            
            // Chunks - plus angetragener Rest
            chunks = new byte[full + (bytesToSplit.length % MAX_BYTES == 0 ? 0 : 1)][];

            // Example: 2,000,000 bytes gives full = 2 plus one remainder chunk, so the loop runs
            // three times with sizes 786432, 786432 and 427136.
            int b = 0;
            while (residual > 0) {
                // Chunkgroesse bestimmen
                if (residual > MAX_BYTES) {
                    chunksize = MAX_BYTES;
                } else {
                    chunksize = residual;
                }
                
                // Abteilung
                byte[] chunk = new byte[chunksize];
                // position stays 0, so each read fills the new chunk from its start; the stream's
                // own cursor moves past the bytes already taken.
                bas.read(chunk, position, chunk.length);
                
                // neuer Rest
                residual = residual - chunk.length;
                // Abteilung zu Chunks
                chunks[b] = chunk;
                
                b++;
            }
            
        } finally {
            bas.close();
        }

        return chunks;
    }

}
