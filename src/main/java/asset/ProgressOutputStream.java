package asset;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes to a stream and tells the listener how many bytes went by.
 */
public class ProgressOutputStream extends FilterOutputStream {
    private OutputProgressListener listener;
    private long length;
    private boolean closeTarget;

    /**
     * @param length the number of bytes expected, or -1 when unknown
     * @param closeTarget whether closing this stream closes out
     */
    public ProgressOutputStream(OutputProgressListener listener, OutputStream out, long length, boolean closeTarget) {
        super(out);
        this.listener = listener;
        this.length = length;
        this.closeTarget = closeTarget;
    }

    public long getLength() {
        return length;
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
        listener.transferred(len);
    }

    @Override
    public void write(int b) throws IOException {
        out.write(b);
        listener.transferred(1);
    }

    @Override
    public void close() throws IOException {
        flush();
        if (closeTarget) {
            out.close();
        }
    }
}
