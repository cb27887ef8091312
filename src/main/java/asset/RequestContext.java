package asset;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

/**
 * The content that goes with a call: by default a local file.
 */
public class RequestContext {
    private File file;

    public RequestContext(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }

    public long length() throws IOException {
        return file.length();
    }

    public void write(OutputStream out) throws IOException {
        Files.copy(file.toPath(), out);
    }
}
