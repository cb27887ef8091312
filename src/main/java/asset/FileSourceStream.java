/*
 * Reads a local file through a FileInputStream opened at construction, which fails at once if the
 * file cannot be opened. The caller must call close to release it.
 */
package asset;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * The content of a local file.
 */
public class FileSourceStream implements SourceStream {
    private FileInputStream in;

    public FileSourceStream(File file) throws IOException {
        in = new FileInputStream(file);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return in.read(b, off, len);
    }

    @Override
    public void close() throws IOException {
        in.close();
    }
}
