package asset;

import java.io.IOException;

/**
 * Reads from a source and tells the listener how many bytes went by.
 */
public class ProgressSourceStream implements SourceStream {
    private InputProgressListener listener;
    private SourceStream source;
    private boolean closeSource;

    public ProgressSourceStream(InputProgressListener listener, SourceStream source, boolean closeSource) {
        this.listener = listener;
        this.source = source;
        this.closeSource = closeSource;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int n = source.read(b, off, len);
        if (n > 0) {
            listener.transferred(n);
        }
        return n;
    }

    /**
     * Closes the source only when this stream was made to.
     */
    @Override
    public void close() throws IOException {
        if (closeSource) {
            source.close();
        }
    }
}
