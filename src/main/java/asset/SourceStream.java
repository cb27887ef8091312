package asset;

import java.io.IOException;

/**
 * Content read a block at a time.
 */
public interface SourceStream {
    /**
     * Reads up to len bytes into b at off.
     *
     * @return the number read, or -1 at the end
     */
    int read(byte[] b, int off, int len) throws IOException;

    void close() throws IOException;
}
