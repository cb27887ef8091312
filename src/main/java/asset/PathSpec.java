package asset;

import java.io.File;

/**
 * The local file an import came from.
 */
public class PathSpec {
    private File file;

    public PathSpec(File file) {
        this.file = file;
    }

    public File getFile() { return file; }
}
